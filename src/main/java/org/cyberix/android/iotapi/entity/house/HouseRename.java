/*
 * Immutable title, address and apartment, set once in the constructor; HouseCreate extends it with
 * an owner id.
 */
package org.cyberix.android.iotapi.entity.house;

public class HouseRename {
    public final String title;
    public final String address;
    public final String apartment;

    public HouseRename(String title, String address, String apartment) {
        this.title = title;
        this.address = address;
        this.apartment= apartment;
    }
}
