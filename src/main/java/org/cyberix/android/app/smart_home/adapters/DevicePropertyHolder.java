/*
 * Applies pushed device messages, namely status changes, property value changes and data-status
 * changes, to a Device object, and for renames only passes the device on. After each change that
 * is applied, it calls IDevicePropertyHolderListener.notifyDeviceUpdate. A message is matched to
 * the device by id, or by nodeId plus controllerId plus property id. The other nested interfaces
 * are only declared here; this class calls nothing but the update listener.
 */
package org.cyberix.android.app.smart_home.adapters;

import android.util.Log;
import android.view.View;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.internal.LinkedTreeMap;

import org.cyberix.android.iotapi.entity.device.Device;
import org.cyberix.android.iotapi.entity.device.DeviceBehavior;
import org.cyberix.android.iotapi.entity.device.DeviceProperty;
import org.cyberix.android.iotapi.entity.device.DevicePropertyValue;
import org.cyberix.android.iotapi.entity.device.History;
import org.cyberix.android.iotapi.net.messages.DataStatusChangedMessage;
import org.cyberix.android.iotapi.net.messages.DevicePropertyData;
import org.cyberix.android.iotapi.net.messages.DeviceStatusMessage;

import retrofit2.Response;

public class DevicePropertyHolder
{
    private final static String TAG = "DevicePropertyHolder";

    /**
     * The single callback this class uses, invoked with the same Device object that was just
     * changed.
     */
    public interface IDevicePropertyHolderListener
    {
        void notifyDeviceUpdate(Device device);

    }

    /**
     * Row-level callbacks for history, layout, clicks, property writes, data-status checks and
     * reset; no method of this class invokes them.
     */
    public interface IDeviceHolderListener
    {
        void applyHistory(String controllerId, Device device, String propertyId, String historyId);

        void onLayoutSetup(View itemView, Device device);

        void onDeviceClicked(Device device);

        void checkOldHistory(String controllerId, String nodeId, String propertyId, String apartment, String group, String serial, IHistoryListener historyListener);

        void setProperties(String controllerId, Device device);

        void setPropertiesDevice(String controllerId, String nodeId, JsonObject jsonObject);

        void setPropertiesDevice(String controllerId, String nodeId, String propertyId, DevicePropertyValue devicePropertyValue);

        void checkedDataStatus(String controllerId, String nodeId, String propertyId);

        void onResetClicked(Device device);
    }

    /**
     * Receives the Retrofit response for a History request; checkOldHistory takes one of these.
     */
    public interface IHistoryListener
    {
        void onResponseHistory(Response<History> response);
    }


    private IDevicePropertyHolderListener iDevicePropertyHolderListener;

    public DevicePropertyHolder(IDevicePropertyHolderListener iDevicePropertyHolderListener)
    {
        this.iDevicePropertyHolderListener = iDevicePropertyHolderListener;
    }

    public void removeDevice(String removedDeviceId)
    {

    }



    /**
     * The device is passed on unchanged, so its new title must already be set on it.
     */
    public void renameDevice(Device device)
    {
        Log.i(TAG, "renameDevice " + device.title);
        iDevicePropertyHolderListener.notifyDeviceUpdate(device);
    }

    /**
     * Messages for any other device id are ignored; device.id must not be null.
     */
    public void changeStatus(DeviceStatusMessage deviceStatusMessage, Device device)
    {
        Log.i(TAG, "changeStatus: " + deviceStatusMessage.deviceId + " " + deviceStatusMessage.newStatus);
        if(device.id.equals(deviceStatusMessage.deviceId))
        {
            // The status is set and updateState is run before notifying, so the listener sees the
            // derived state.
            device.setDeviceStatus(deviceStatusMessage.newStatus);
            device.updateState();
            iDevicePropertyHolderListener.notifyDeviceUpdate(device);
        }
    }

    /**
     * Package-private pass-through to the listener.
     */
    void notifyDeviceUpdate(Device device)
    {
        iDevicePropertyHolderListener.notifyDeviceUpdate(device);
    }

    /**
     * A property changes only when nodeId, controllerId and property id all match; nodeId and
     * controllerId are null-checked, but the message's own ids are not.
     */
    public void changeProperty(DevicePropertyData deviceDataMessage, Device device)
    {
        if (device.nodeId != null && device.nodeId.equals(deviceDataMessage.nodeId))
        {
            if(device.controllerId != null && device.controllerId.equals(deviceDataMessage.controllerId))
            {
                for (DeviceProperty prop : device.properties())
                {
                    if(prop.id != null) {
                        if (prop.id.equals(deviceDataMessage.propertyId)) {
                            // In the meter branch, newValueObj must be a LinkedTreeMap whose
                            // "value" entry is itself a map with String "currentValue" and
                            // "startValue" entries; otherwise the casts throw.
                            if (DeviceBehavior.isMeterKind(prop.kind)) {
                                LinkedTreeMap deviceMessage = (LinkedTreeMap) deviceDataMessage.newValueObj;
                                prop.value = deviceMessage.get("value");
                                // Mirror the new meter values into the matching channel's JSON
                                for (int i = 0; i < device.getChannels().getAsJsonObject().entrySet().size(); i ++) {
                                    // Channels are looked up by the keys "0", "1" and so on, up to
                                    // the entry count. With keys "0" and "2", only "0" and "1" are
                                    // tried: "1" gives null and is skipped, and "2" is never
                                    // reached.
                                    JsonObject obj = device.getChannels().getAsJsonObject().getAsJsonObject(String.valueOf(i));
                                    if (obj != null) {
                                        // Only the first entry of a channel's deviceProperties
                                        // array is compared with the property id.
                                        String propertyId = obj.getAsJsonArray("deviceProperties").get(0).getAsJsonObject().get("id").getAsString();
                                        if (prop.id.equals(propertyId)) {
                                            // Both fields are overwritten in place inside the
                                            // device's channel JSON, so views that read the
                                            // channels see the new meter values.
                                            obj.getAsJsonArray("deviceProperties").get(0).getAsJsonObject().getAsJsonObject("value").addProperty("currentValue", (String) ((LinkedTreeMap) deviceMessage.get("value")).get("currentValue"));
                                            obj.getAsJsonArray("deviceProperties").get(0).getAsJsonObject().getAsJsonObject("value").addProperty("startValue", (String) ((LinkedTreeMap) deviceMessage.get("value")).get("startValue"));
                                        }
                                    }
                                }
                                // The notify sits inside the property loop, so each matching
                                // property causes its own update.
                                device.updateState();
                                iDevicePropertyHolderListener.notifyDeviceUpdate(device);
                            }
                            else {
                                // A String payload is stored as it is; any other payload is turned
                                // into a string and parsed as a JSON object, which must have a
                                // "value" member.
                                if (deviceDataMessage.newValueObj instanceof String) {
                                    prop.value = (String) deviceDataMessage.newValueObj;
                                }
                                else {
                                    JsonParser json = new JsonParser();
                                    JsonObject newValueObjOfPropValue = json.parse(String.valueOf(deviceDataMessage.newValueObj)).getAsJsonObject();
                                    JsonElement newValueOfPropValue = newValueObjOfPropValue.get("value");
                                    // A primitive value is stored as a string, so {"value":21.5}
                                    // gives "21.5". A nested object is stored as a JsonElement, so
                                    // prop.value can hold either type.
                                    if (!newValueOfPropValue.isJsonObject()) {
                                        prop.value = newValueOfPropValue.getAsString();
                                    }
                                    else {
                                        prop.value = newValueOfPropValue;
                                    }
                                }
                                device.updateState();
                                iDevicePropertyHolderListener.notifyDeviceUpdate(device);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Matches the device and property the same way as changeProperty, but through the message's
     * globalPropertyId.
     */
    public void changeDataStatus(DataStatusChangedMessage data, Device device)
    {
        if (device.nodeId != null && device.nodeId.equals(data.globalPropertyId.nodeId))
        {
            if(device.controllerId != null && device.controllerId.equals(data.globalPropertyId.controllerId))
            {
                for (DeviceProperty prop : device.properties())
                {
                    if (prop.id != null && prop.id.equals(data.globalPropertyId.propertyId))
                    {
                        // prop.kind must not be null. BATTERY properties and non-meter kinds keep
                        // their dataStatus, and no notify happens for them.
                        if (!prop.kind.equals("BATTERY"))
                        {
                            if (DeviceBehavior.isMeterKind(prop.kind))
                            {
                                Log.d(TAG, "dataStatusChanged METER " + device.title
                                        + " " + "oldStatus: " + data.oldDataStatus
                                        + " newStatus: " + data.newDataStatus);
                                // Unlike value changes, updateState is not run here; only
                                // dataStatus is replaced before the listener is told.
                                prop.dataStatus = data.newDataStatus;
                                iDevicePropertyHolderListener.notifyDeviceUpdate(device);
                            }
                        }
                    }
                }
            }
        }
    }

}
