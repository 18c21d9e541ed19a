/*
 * Carries the settings sent for one device. The controller and node ids, title, disabled and muted
 * flags and a JSON channels element are fixed at construction. Location, network address, password
 * and serial may be set afterwards.
 */
package org.cyberix.android.iotapi.entity.device;

import com.google.gson.JsonElement;

import java.io.Serializable;
import java.util.ArrayList;

@SuppressWarnings("unused")
public class DevicePropertyRequest implements Serializable {
    public final String controllerId;
    public final String nodeId;
    public final String title;
    public final boolean disabled;
    public final boolean muted;
    public final JsonElement channels;
    /**
     * These start empty rather than null, so a request that never sets them still carries empty
     * values.
     */
    public ArrayList<String> deviceLocation = new ArrayList<>();
    public String networkAddress = "";
    public String password = "";
    public String serial = "";

    public DevicePropertyRequest(String controllerId, String nodeId, String title,
                                 boolean disabled, boolean muted, JsonElement channels) {
        this.controllerId = controllerId;
        this.nodeId = nodeId;
        this.title = title;
        this.disabled = disabled;
        this.muted = muted;
        this.channels = channels;
    }

}
