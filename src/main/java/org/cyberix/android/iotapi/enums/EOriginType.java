/*
 * Names where an event came from; toString returns each constant's name, and NONE returns an empty
 * string.
 */
package org.cyberix.android.iotapi.enums;

public enum EOriginType {
    DEVICE ("DEVICE"),
    USER("USER"),
    SCRIPT("SCRIPT"),
    HOUSE("HOUSE"),
    CONTROLLER("CONTROLLER"),
    NONE("");

    private final String name;

    EOriginType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
