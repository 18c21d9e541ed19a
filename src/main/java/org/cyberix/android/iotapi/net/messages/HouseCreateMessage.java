/*
 * Socket event payload holding a House in houseInfo.
 */
package org.cyberix.android.iotapi.net.messages;

import org.cyberix.android.iotapi.entity.house.House;

public class HouseCreateMessage extends BaseSocketMessage {
    public House houseInfo;
}
