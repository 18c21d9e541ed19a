/*
 * Lists the supported device types and turns text back into a type, with each constant printing as
 * its own name.
 */
package org.cyberix.android.iotapi.enums;

import java.io.Serializable;

public enum EDeviceType implements Serializable {
    MERCURY230("MERCURY230"),
    MERCURY206("MERCURY206"),
    PULSAR("PULSAR"),
    MD301("MD301"),
    LOGIKA942("LOGIKA942"),
    TW7("TW7"),
    Z_WAY_DEVICE("Z_WAY_DEVICE");


    private final String name;

    EDeviceType(String name) {
        this.name = name;
    }

    public String toString() {
        return this.name;
    }


    /**
     * Matching ignores case, so "pulsar" gives PULSAR; null or any unmatched string returns
     * Z_WAY_DEVICE rather than throwing.
     */
    public static EDeviceType fromString(String str) {
        for(EDeviceType type: values()){
            if (type.name.equalsIgnoreCase(str)){
                return type;
            }
        }
        return Z_WAY_DEVICE;
    }
}
