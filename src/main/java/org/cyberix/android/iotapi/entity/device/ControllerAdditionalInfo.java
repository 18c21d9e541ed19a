/*
 * Holds a controller's hardware details; MAC and serial are read through getters that upper-case
 * them.
 */
package org.cyberix.android.iotapi.entity.device;

import android.text.TextUtils;

import java.io.Serializable;

public class ControllerAdditionalInfo implements Serializable {
    private String mac;
    public String softwareVersion;
    public String model;
    private String serial;
    public String vendor;


    public String getMacAddress() {
        // Null or empty gives an empty string; otherwise the value is upper-cased, so aa:bb gives
        // AA:BB.
        if(!TextUtils.isEmpty(mac)) {
            return mac.toUpperCase();
        }
        return "";
    }

    public String getSerial() {
        if(!TextUtils.isEmpty(serial)) {
            return serial.toUpperCase();
        }
        return "";
    }
}
