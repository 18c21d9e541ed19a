/*
 * Describes one meter by serial, type and value, optionally linked to an AccountingElement that
 * supplies its id, title, group, units, multiplier and weight. When that element is present,
 * getType and the weight accessors read or write through it. Otherwise they fall back to the
 * meter's own type field, to zero, or do nothing. Meters sort by descending weight. Both classes
 * travel as Parcelables whose read order must mirror their write order.
 */
package org.cyberix.android.iotapi.entity.device;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Meter implements Parcelable, Comparable<Meter> {

    public String serial;
    public AccountingElement accountingElement;
    public String type;
    public String value;

    /**
     * Orders by descending weight: with weights 5 and 2, the weight-5 meter sorts first. Both
     * meters need a non-null accountingElement.
     */
    @Override
    public int compareTo(Meter o) {
        return Integer.compare(o.accountingElement.weight, accountingElement.weight);
    }

    /**
     * The element's id takes precedence over the type field whenever an element is present.
     */
    public String getType() {
        if (accountingElement != null) {
            return accountingElement.id;
        } else {
            return type;
        }
    }

    public int getWeight() {
        if (accountingElement != null) {
            return accountingElement.weight;
        }

        return 0;
    }

    /**
     * Without an element, the new weight is dropped.
     */
    public void setWeight(int weight) {
        if (accountingElement != null) {
            accountingElement.weight = weight;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The Parcel constructor reads back in this same order; reordering only one side garbles the
     * fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.serial);
        dest.writeString(this.type);
        dest.writeString(this.value);
        dest.writeParcelable(this.accountingElement, flags);
    }

    public Meter() {
    }

    protected Meter(Parcel in) {
        this.serial = in.readString();
        this.type = in.readString();
        this.value = in.readString();
        this.accountingElement = in.readParcelable(AccountingElement.class.getClassLoader());
    }

    public static final Parcelable.Creator<Meter> CREATOR = new Parcelable.Creator<Meter>() {
        @Override
        public Meter createFromParcel(Parcel source) {
            return new Meter(source);
        }

        @Override
        public Meter[] newArray(int size) {
            return new Meter[size];
        }
    };

    public static class AccountingElement implements Parcelable {
        public String id;
        public String title;
        public Group groupId;
        public String units;
        public float multiplier;
        public int weight;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.id);
            dest.writeString(this.title);
            // The group is written as Serializable and cast back to Group on read.
            dest.writeSerializable(this.groupId);
            dest.writeString(this.units);
            dest.writeFloat(this.multiplier);
            dest.writeInt(this.weight);
        }

        public AccountingElement() {
        }

        AccountingElement(Parcel in) {
            this.id = in.readString();
            this.title = in.readString();
            this.groupId = (Group) in.readSerializable();
            this.units = in.readString();
            this.multiplier = in.readFloat();
            this.weight = in.readInt();
        }

        /**
         * Android looks up this field by name to rebuild elements from a Parcel.
         */
        public static final Creator<AccountingElement> CREATOR = new Creator<AccountingElement>() {
            @Override
            public AccountingElement createFromParcel(Parcel source) {
                return new AccountingElement(source);
            }

            @Override
            public AccountingElement[] newArray(int size) {
                return new AccountingElement[size];
            }
        };
    }

    public enum Group implements Serializable {
        Canalisation,
        Climate,
        ColdWater,
        Control,
        Cooling,
        Ecology,
        Electric,
        Emergency,
        Gas,
        Heat,
        HotWater,
        Weather,
        UNKNOWN

    }
}
