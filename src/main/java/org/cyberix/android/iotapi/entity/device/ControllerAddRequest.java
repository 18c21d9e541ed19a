package org.cyberix.android.iotapi.entity.device;

/**
 * Класс объект для привязки контроллера к дому
 */
public class ControllerAddRequest {

    public final String houseId;
    public final String ctlMac;

    /**
     * Binds a controller to a house by its MAC address.
     */
    public ControllerAddRequest(String houseId, String ctlMac) {
        this.houseId = houseId;
        this.ctlMac = ctlMac;
    }
}
