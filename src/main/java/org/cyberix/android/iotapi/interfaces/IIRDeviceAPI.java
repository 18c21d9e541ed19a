/*
 * Manages learned infrared commands on one device behind a controller, addressed by controller id
 * and device node id. addCommand returns a Single carrying the created command, and
 * changeDeviceProperty returns a Completable. The other calls return nothing; IIRDeviceListener,
 * registered through addOnIRDeviceListener, declares callbacks for loaded commands, load failures
 * and removals.
 */
package org.cyberix.android.iotapi.interfaces;

import com.google.gson.JsonObject;

import io.reactivex.Completable;
import io.reactivex.Single;

import org.cyberix.android.iotapi.entity.device.DeviceIRCommand;
import org.cyberix.android.iotapi.entity.device.DevicePropertyValue;

public interface IIRDeviceAPI {
    /**
     * The command is supplied as raw JSON.
     */
    Single<DeviceIRCommand> addCommand(String controllerId, String deviceNodeId, JsonObject irCommand);
    void removeCommand(String commandId, String controllerId, String deviceNodeId);
    void updateCommand(String commandId, String controllerId, String deviceNodeId, JsonObject irCommand);
    void runCommand(String commandId, String controllerId, String deviceNodeId);
    void getIRLearnedCommands(String controllerId, String deviceNodeId);
    Completable changeDeviceProperty(String controllerId, String nodeId, String propertyId,
                                     DevicePropertyValue propertyValue);

    void removeOnIRDeviceListener(IIRDeviceListener listener);
    void addOnIRDeviceListener(IIRDeviceListener listener);
}
