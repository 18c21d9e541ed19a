/*
 * Socket event payload pairing a controller id with a status string.
 */
package org.cyberix.android.iotapi.net.messages;

public class ControllerStatusMessage extends BaseSocketMessage{

    public String controllerId;
    public String status;
}
