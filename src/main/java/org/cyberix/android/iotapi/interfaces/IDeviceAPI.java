package org.cyberix.android.iotapi.interfaces;

import com.google.gson.JsonObject;

import org.cyberix.android.iotapi.entity.device.ControllerSettings;
import org.cyberix.android.iotapi.entity.device.Device;
import org.cyberix.android.iotapi.entity.device.DeviceInfo;
import org.cyberix.android.iotapi.entity.device.DevicePropertyValue;

/**
 * Every method here returns void or a flag. Results are delivered through callbacks on an
 * IDeviceListener registered with addOnDeviceListener.
 */
public interface IDeviceAPI {

    void postQrCode(String houseId, String qrCode);
    void postDsk(String houseId, String dsk);
    void addController(String houseId, ControllerSettings settings);
    void renameDevice(Device device);
    void removeOnDeviceListener(IDeviceListener iDeviceListener);
    void addOnDeviceListener(IDeviceListener iDeviceListener);
    void checkedDataStatus(String houseId, String deviceId, String propertyName);
    void getDevicesByHome(String houseId);
    void applyHistory(String houseId, Device device, String dateFrom, String dateTo);
    void startAddDevice(String houseId, DeviceInfo deviceInfo);
    void cancelAddDevice(String houseId);
    void cancelRemoveDevice(Device device);
    void startRemoveDevice(Device device);
    void changeProperty(String houseId, Device device);
    void resetDevice(Device device);
    void checkOldHistory(String houseId, String deviceId, String timeZone, String locale,
                         String dateFrom, String dateTo);
    /**
     * There are two overloads: one sets a single named property, the other sends a raw JSON body.
     */
    void changeDeviceProperty(String houseId, String deviceId, String propertyName,
                              DevicePropertyValue propertyValue);
    void changeDeviceProperty(String houseId, String deviceId, JsonObject propertyValue);
    boolean isRemovingDeviceStarted();
}
