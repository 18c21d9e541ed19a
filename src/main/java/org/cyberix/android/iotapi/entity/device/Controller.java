/*
 * Describes one controller of a house, with its status, last activity, capabilities and hardware
 * details; getters give empty values when optional parts are missing.
 */
package org.cyberix.android.iotapi.entity.device;

import java.io.Serializable;
import java.util.List;

public class Controller implements Serializable {
    public enum CONTROLLER_TYPE {
        Z_WAY, EthernetCom, VirtualHTTP
    }

    public String id;
    public String houseId;
    public String title;
    public String status;
    public long lastActivity;
    public boolean virtual;
    public ControllerSettings settings;
    public String ipAddress;
    private String typeController;

    private ControllerAdditionalInfo additionalInfo;

    public Controller(String id, String houseId, String title, String status) {
        this.id = id;
        this.houseId = houseId;
        this.title = title;
        this.status = status;
    }

    public String getControllerType() {
        // A missing type is stored back as an empty string, so later calls return that same value.
        if (typeController == null) {
            typeController = "";
        }
        return typeController;
    }

    public boolean isContainsCapabilities() {
        // True only when settings holds a non-empty capabilities list; null settings or a null
        // list give false.
        if (settings == null) {
            return false;
        }
        if (settings.capabilities == null) {
            return false;
        }
        return settings.capabilities.size() > 0;
    }

    public String getModel() {
        if (additionalInfo != null) {
            // Can still be null when the info object has no model.
            return additionalInfo.model;
        }
        return "";
    }

    public String getSoftwareVersion() {
        if (additionalInfo != null) {
            return additionalInfo.softwareVersion;
        }
        return "";
    }

    public String getMacAddress() {
        if (additionalInfo != null) {
            return additionalInfo.getMacAddress();
        }
        return "";
    }

    /**
     * Inner class, distinct from the top-level ControllerSettings in this package; the settings
     * field refers to this one.
     */
    public class ControllerSettings implements Serializable {
        public List<String> capabilities;
    }

}
