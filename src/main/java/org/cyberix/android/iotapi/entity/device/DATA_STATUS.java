/*
 * Four status values with no data or behaviour of their own.
 */
package org.cyberix.android.iotapi.entity.device;

import java.io.Serializable;

public enum DATA_STATUS implements Serializable {
    FRESH, OLD, CHECKED, NOT_SUPPORTED
}
