/*
 * Names source kinds (device property, house variable, time, camera motion), with toString
 * returning each constant's name.
 */
package org.cyberix.android.iotapi.enums;

public enum ESourceType {
    DEVICE_PROPERTY ("DEVICE_PROPERTY"),
    HOUSE_VARIABLE("HOUSE_VARIABLE"),
    TIME("TIME"),
    CAMERA_MOTION("CAMERA_MOTION");

    private final String name;

    ESourceType(String name) {
        this.name = name;
    }

    public String toString() {
        return this.name;
    }

}
