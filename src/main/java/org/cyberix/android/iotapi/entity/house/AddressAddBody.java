/*
 * Immutable address and apartment pair, fixed by the constructor and exposed as public final
 * fields.
 */
package org.cyberix.android.iotapi.entity.house;

public class AddressAddBody {
    public final String address;
    public final String apartment;

    public AddressAddBody(String address, String apartment) {
        this.address = address;
        this.apartment = apartment;
    }
}
