/*
 * Names kinds of script step, from setting house variables or device properties to notifications,
 * video recording and delays; toString returns the constant name.
 */
package org.cyberix.android.iotapi.enums;

public enum EScriptType {
    SET_HOUSE_VARIABLE ("SET_HOUSE_VARIABLE"),
    SET_DEVICE_PROPERTY ("SET_DEVICE_PROPERTY"),
    SEND_NOTIFICATION("SEND_NOTIFICATION"),
    RECORD_VIDEO("RECORD_VIDEO"),
    DELAY("DELAY");

    private final String name;

    EScriptType(String name) {
        this.name = name;
    }

    public String toString() {
        return this.name;
    }

}
