/*
 * Socket event payload with a controller id and an association state string.
 */
package org.cyberix.android.iotapi.net.messages;

public class DeviceAssociationMessage extends BaseSocketMessage {
    public String associationState;
    public String controllerId;
}
