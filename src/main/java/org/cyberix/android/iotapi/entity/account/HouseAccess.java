package org.cyberix.android.iotapi.entity.account;

import java.io.Serializable;

/**
 * Класс для передачи информации о доме и его адресе
 */
public class HouseAccess implements Serializable {
    public final String houseId;
    public final String address;

    /**
     * Both fields are final, so an instance never changes after construction.
     */
    public HouseAccess(String houseId, String address) {
        this.houseId = houseId;
        this.address = address;
    }
}
