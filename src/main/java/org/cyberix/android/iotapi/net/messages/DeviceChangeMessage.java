/*
 * Socket event payload holding a Device under the field deviceDto.
 */
package org.cyberix.android.iotapi.net.messages;

import org.cyberix.android.iotapi.entity.device.Device;

public class DeviceChangeMessage extends BaseSocketMessage {
    public Device deviceDto;
}
