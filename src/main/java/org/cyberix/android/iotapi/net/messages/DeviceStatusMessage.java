/*
 * Socket event payload with a device id and its old and new DeviceStatus.
 */
package org.cyberix.android.iotapi.net.messages;

import org.cyberix.android.iotapi.entity.device.DeviceStatus;

public class DeviceStatusMessage extends BaseSocketMessage {

    public String deviceId;
    public DeviceStatus newStatus;
    public DeviceStatus oldStatus;
}
