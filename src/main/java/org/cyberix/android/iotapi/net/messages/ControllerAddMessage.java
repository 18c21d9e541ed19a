/*
 * Socket event payload holding a Controller in controllerInfo.
 */
package org.cyberix.android.iotapi.net.messages;

import org.cyberix.android.iotapi.entity.device.Controller;

public class ControllerAddMessage extends BaseSocketMessage {
    public Controller controllerInfo;
}
