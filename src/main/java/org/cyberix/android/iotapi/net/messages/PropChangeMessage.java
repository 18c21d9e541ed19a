/*
 * Socket event payload wrapping a single DevicePropertyData change.
 */
package org.cyberix.android.iotapi.net.messages;

public class PropChangeMessage extends BaseSocketMessage {
    public DevicePropertyData devicePropertyData;
}
