/*
 * Lists the states a device can report, from regular, warning and online through offline,
 * initializing, removing and disabled to virtual and uncovered.
 */
package org.cyberix.android.iotapi.entity.device;

import java.io.Serializable;

/**
 * Device States
 *
 */
public enum DeviceStatus implements Serializable {
    REGULAR,
    WARNING,
    ONLINE,
    OFFLINE,
    INITIALIZING,
    UNKNOWN,
    UNAVAILABLE,
    REMOVING,
    DISABLED,
    SOMETHING_WRONG,
    NOT_WORKING,
    VIRTUAL,
    UNCOVERED,
}
