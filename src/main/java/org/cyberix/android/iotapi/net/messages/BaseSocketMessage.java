/*
 * Common fields inherited by the socket event classes: time, type and house id.
 */
package org.cyberix.android.iotapi.net.messages;

public abstract class BaseSocketMessage {
    public long time;
    public String type;
    public String houseId;
}
