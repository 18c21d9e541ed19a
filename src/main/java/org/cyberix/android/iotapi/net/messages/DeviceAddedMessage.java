/*
 * Socket event payload holding a Device in deviceInfo.
 */
package org.cyberix.android.iotapi.net.messages;

import org.cyberix.android.iotapi.entity.device.Device;

public class DeviceAddedMessage extends BaseSocketMessage {
    public Device deviceInfo;
}
