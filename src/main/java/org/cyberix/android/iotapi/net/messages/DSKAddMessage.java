/*
 * Socket event payload adding only a controller id to the common fields.
 */
package org.cyberix.android.iotapi.net.messages;

public class DSKAddMessage extends BaseSocketMessage {
    public String controllerId;
}
