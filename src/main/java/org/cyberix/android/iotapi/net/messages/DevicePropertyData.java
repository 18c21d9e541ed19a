/*
 * Identifies a changed property and carries its new value.
 */
package org.cyberix.android.iotapi.net.messages;

import com.google.gson.annotations.SerializedName;

public class DevicePropertyData {

    public String nodeId;
    public String propertyId;
    public String controllerId;
    /**
     * Gson reads the JSON key newValue into this untyped field.
     */
    @SerializedName("newValue")
    public Object newValueObj;

    @Override
    public String toString(){
        return  nodeId + ", " + propertyId  + ", " + newValueObj;
    }
}
