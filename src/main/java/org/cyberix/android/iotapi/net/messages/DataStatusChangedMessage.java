/*
 * Socket event payload with old and new data status, plus the ids that locate the property.
 */
package org.cyberix.android.iotapi.net.messages;

import org.cyberix.android.iotapi.entity.device.DATA_STATUS;

public class DataStatusChangedMessage extends BaseSocketMessage {
    public DATA_STATUS oldDataStatus;
    public DATA_STATUS newDataStatus;
    /**
     * Despite its name, this holds an object of three ids rather than a single id.
     */
    public GlobalProperty globalPropertyId;

    public class GlobalProperty {
        public String controllerId;
        public String propertyId;
        public String nodeId;
    }
}
