/*
 * Socket event payload holding a full Camera object.
 */
package org.cyberix.android.iotapi.net.messages;

import org.cyberix.android.iotapi.entity.camera.Camera;

public class CameraMessage extends BaseSocketMessage {
    public Camera camera;
}
