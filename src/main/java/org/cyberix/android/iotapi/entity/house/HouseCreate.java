/*
 * Adds an owner id and a fixed "HOUSE" type to the title, address and apartment inherited from
 * HouseRename.
 */
package org.cyberix.android.iotapi.entity.house;

public class HouseCreate extends HouseRename {
    public final String ownerId;
    private final String type = "HOUSE";

    public HouseCreate(String title, String address, String apartment, String ownerId) {
        super(title, address, apartment);
        this.ownerId = ownerId;
    }
}
