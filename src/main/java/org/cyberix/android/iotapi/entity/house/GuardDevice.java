/*
 * Describes one device in a guard setup, with a nested status, ids, titles and a break-in time.
 * The getters absorb missing data: an absent status gives ERROR, an absent status object gives an
 * empty message, and an absent time gives 0.
 */
package org.cyberix.android.iotapi.entity.house;

import org.cyberix.android.iotapi.entity.device.DeviceStatus;

public class GuardDevice {

    /**
     * Each constant's toString returns the text passed to it, which here equals the constant's
     * name.
     */
    public enum EStatusCode {
        OK("OK"),
        ERROR("ERROR"),
        ALARM("ALARM"),
        INIT("INIT"),
        IN_PROCESS("IN_PROCESS"),
        EXCLUDE("EXCLUDE"),
        NOT_READY("NOT_READY"),
        DEF("DEF");

        private final String name;

        EStatusCode(String name) {
            this.name = name;
        }

        public String toString() {
            return name;
        }
    }

    /**
     * Non-static inner class, so creating one directly needs an enclosing GuardDevice instance.
     */
    public class Status {
        public EStatusCode status;
        public String message;
    }

    private Status guardDeviceStatus;

    private String controllerId;
    private String deviceId;
    private String propertyId;
    private int section;
    private String zone;
    private String nodeId;
    private String deviceTitle;
    private String zoneTitle;
    private String sectionTitle;
    private DeviceStatus deviceStatus;
    private Long timeBreakIn;

    public String getZoneTitle() {
        return zoneTitle;
    }

    public String getDeviceTitle() {
        return deviceTitle;
    }

    /**
     * Falls back to ERROR both when the status object is missing and when it has no code.
     */
    public EStatusCode getDeviceStatusCode() {
        if (guardDeviceStatus != null && guardDeviceStatus.status != null) {
            return guardDeviceStatus.status;
        }
        return EStatusCode.ERROR;
    }

    /**
     * Returns "" only when the whole status is absent; a present status with a null message
     * returns null.
     */
    public String getDeviceStatusMessage() {
        return guardDeviceStatus != null ? this.guardDeviceStatus.message : "";
    }

    public String getDeviceNodeId() {
        return nodeId;
    }

    public Long getTime() {
        return timeBreakIn == null ? 0 : timeBreakIn;
    }
}
