package org.cyberix.android.iotapi.interfaces;

import com.google.gson.JsonObject;

import io.reactivex.Completable;
import io.reactivex.Single;

import org.cyberix.android.iotapi.entity.device.DeviceIRCommand;
import org.cyberix.android.iotapi.entity.device.DevicePropertyValue;

/**
 * Only addCommand and changeDeviceProperty return RxJava types to the caller. The other methods
 * return nothing.
 */
public interface IIRDeviceAPI {
    Single<DeviceIRCommand> addCommand(String houseId, String deviceId, JsonObject irCommand);
    void removeCommand(String houseId, String deviceId, String commandId);
    void updateCommand(String houseId, String deviceId, String commandId, JsonObject irCommand);
    void runCommand(String houseId, String deviceId, String commandId);
    void getIRLearnedCommands(String houseId, String deviceId);
    Completable changeDeviceProperty(String houseId, String deviceId, String propertyName,
                                     DevicePropertyValue propertyValue);

    void removeOnIRDeviceListener(IIRDeviceListener listener);
    void addOnIRDeviceListener(IIRDeviceListener listener);
}
