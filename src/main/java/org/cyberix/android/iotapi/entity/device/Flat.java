/*
 * Represents an address and apartment together with their list of meters, and moves between
 * Android components as a Parcelable.
 */
package org.cyberix.android.iotapi.entity.device;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Flat Entity
 */
public class Flat implements Parcelable {

    public String addressId;
    public String address;
    public String apartment;
    public List<Meter> meters;

    /**
     * Must read in the same order writeToParcel writes: addressId, address, apartment, then
     * meters.
     */
    @SuppressWarnings("unused")
    private Flat(Parcel in) {
        addressId = in.readString();
        address = in.readString();
        apartment = in.readString();

        // Rebuilds the meters through Meter.CREATOR, matching the writeTypedList call below.
        meters = in.createTypedArrayList(Meter.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(addressId);
        dest.writeString(address);
        dest.writeString(apartment);

        dest.writeTypedList(meters);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this field by name to recreate flats from a Parcel.
     */
    public static final Creator<Flat> CREATOR = new Creator<Flat>() {
        @Override
        public Flat createFromParcel(Parcel in) {
            return new Flat(in);
        }

        @Override
        public Flat[] newArray(int size) {
            return new Flat[size];
        }
    };
}
