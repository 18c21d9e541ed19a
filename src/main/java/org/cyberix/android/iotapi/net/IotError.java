/*
 * Two error markers whose toString returns the same text as the constant's name.
 */
package org.cyberix.android.iotapi.net;

public enum  IotError {
    REFRESH("REFRESH"),
    REFRESH_TRYING("REFRESH_TRYING");

    private final String name;

    IotError(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
