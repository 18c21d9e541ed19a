/*
 * Immutable set of controller MAC, IP, port and bound rate strings, separate from the inner
 * settings class inside Controller.
 */
package org.cyberix.android.iotapi.entity.device;

public class ControllerSettings {
    public ControllerSettings(String ctlMac, String ip, String port, String boundRate) {
        this.ctlMac = ctlMac;
        this.ip = ip;
        this.port = port;
        this.boundRate = boundRate;
    }

    public final String ctlMac;
    public final String ip;
    public final String port;
    public final String boundRate;
}
