/*
 * Serializable id and title pair, both starting as empty strings; construction is package-private.
 */
package org.cyberix.android.iotapi.entity.house;

import java.io.Serializable;

public class EnumValue implements Serializable {
    public String id = "";
    public String title = "";

    EnumValue() {
    }
}
