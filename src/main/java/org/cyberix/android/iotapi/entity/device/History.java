/*
 * Describes one device history record: its id plus the house, device, address, controller, node,
 * property and grouping fields that place it.
 */
package org.cyberix.android.iotapi.entity.device;

import java.io.Serializable;

/**
 * Device History Entity
 *
 */
public class History implements Serializable {
    public String houseId;
    public String deviceId;
    public String apartment;
    public String address;
    public String controllerId;
    public String nodeId;
    public String propertyId;
    public String serial;
    public String group;
    public String personal;

    public String id;

    public History(String id) {
        this.id = id;
    }
}
