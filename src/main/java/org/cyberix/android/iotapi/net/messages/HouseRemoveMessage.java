/*
 * Socket event payload naming a house by its title alone.
 */
package org.cyberix.android.iotapi.net.messages;

public class HouseRemoveMessage extends BaseSocketMessage {
    public String houseTitle;
}
