/*
 * Socket event payload identifying a controller by its id alone.
 */
package org.cyberix.android.iotapi.net.messages;

public class ControllerRemoveMessage extends BaseSocketMessage {
    public String controllerId;
}
