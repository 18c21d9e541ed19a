/*
 * Serializable device description whose type is fixed at construction, with settable network
 * device and password fields.
 */
package org.cyberix.android.iotapi.entity.device;

import java.io.Serializable;

public class DeviceInfo implements Serializable {

    public final String deviceType;
    public String networkDevice;
    public String password;

    public DeviceInfo(final String deviceType) {
        this.deviceType = deviceType;
    }
}
