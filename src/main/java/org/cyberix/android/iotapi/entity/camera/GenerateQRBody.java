/*
 * Immutable holder of a house id, title, Wi-Fi name and Wi-Fi password, all set once by the
 * constructor.
 */
package org.cyberix.android.iotapi.entity.camera;

public class GenerateQRBody {

    final String houseId;
    final String title;
    final String wifiName;
    final String wifiPassword;

    public GenerateQRBody(String houseId, String title, String wifiName, String wifiPassword) {
        this.houseId = houseId;
        this.title = title;
        this.wifiName = wifiName;
        this.wifiPassword = wifiPassword;
    }
}
