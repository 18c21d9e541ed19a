/*
 * Socket event payload locating a device by its controller and node ids.
 */
package org.cyberix.android.iotapi.net.messages;

public class DeviceRemoveMessage extends BaseSocketMessage {
    public String controllerId;
    public String nodeId;
}
