/*
 * Pairs a device type with a DSK part as an immutable, Serializable request body.
 */
package org.cyberix.android.iotapi.entity.device;

import java.io.Serializable;

public class DskBody implements Serializable {

    public final String deviceType;
    public final String dskPart;

    public DskBody(String deviceType, String dskPart) {
        this.deviceType = deviceType;
        this.dskPart = dskPart;
    }
}
