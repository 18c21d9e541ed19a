/*
 * Declares device operations against controllers and houses: loading, adding, removing, renaming
 * and resetting devices, changing properties and applying or checking history. Every method except
 * isRemovingDeviceStarted returns nothing. IDeviceListener declares matching callbacks such as
 * onDevicesLoaded, onDeviceAdded and onRequestFailed. Callers therefore register a listener with
 * addOnDeviceListener to see outcomes, and unregister it with removeOnDeviceListener.
 */
package org.cyberix.android.iotapi.interfaces;

import com.google.gson.JsonObject;

import org.cyberix.android.iotapi.entity.device.ControllerSettings;
import org.cyberix.android.iotapi.entity.device.Device;
import org.cyberix.android.iotapi.entity.device.DeviceInfo;
import org.cyberix.android.iotapi.entity.device.DevicePropertyValue;

public interface IDeviceAPI {

    void postQrCode(String controllerId, String qrCode);
    void postDsk(String controllerId, String dsk);
    void addController(String houseId, ControllerSettings settings);
    void renameDevice(Device device);
    void removeOnDeviceListener(IDeviceListener iDeviceListener);
    void addOnDeviceListener(IDeviceListener iDeviceListener);
    void checkedDataStatus(String controllerId, String nodeId, String propertyId);
    void getDevicesByHome(String houseId);
    void applyHistory(String controllerId, Device device, String propertyId, String historyId);
    void startAddDevice(String controllerId, DeviceInfo deviceInfo);
    void cancelAddDevice(String controllerId);
    void cancelRemoveDevice(Device device);
    void startRemoveDevice(Device device);
    void changeProperty(String controllerId, Device device);
    void resetDevice(Device device);
    void checkOldHistory(String controllerId, String nodeId, String propertyId, String apartment,
                         String group, String serial);
    /**
     * This overload targets one property by id with a typed value; the next overload takes no
     * property id and passes a raw JSON object instead.
     */
    void changeDeviceProperty(String controllerId, String nodeId, String propertyId,
                              DevicePropertyValue propertyValue);
    void changeDeviceProperty(String controllerId, String nodeId, JsonObject propertyValue);
    boolean isRemovingDeviceStarted();
}
