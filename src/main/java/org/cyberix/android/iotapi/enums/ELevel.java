/*
 * Names message levels; toString gives each constant's name, except NONE, which prints as an empty
 * string.
 */
package org.cyberix.android.iotapi.enums;

public enum ELevel {
    SYSTEM("SYSTEM"),
    USER ("USER"),
    CRITICAL ("CRITICAL"),
    SECURITY ("SECURITY"),
    NONE("");

    private final String name;

    ELevel(String name) {
        this.name = name;
    }

    public String toString() {
        return this.name;
    }
}
