/*
 * Socket event payload carrying a list of GuardDevice entries as zones.
 */
package org.cyberix.android.iotapi.net.messages;

import java.util.List;

import org.cyberix.android.iotapi.entity.house.GuardDevice;

public class DividedZonesMessage extends BaseSocketMessage {
    public List<GuardDevice> dividedZones;
}
