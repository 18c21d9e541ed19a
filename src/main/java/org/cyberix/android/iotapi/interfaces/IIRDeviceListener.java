/*
 * Callbacks for infrared command results: the loaded command list, a loading failure with its
 * cause, and a removed command's id.
 */
package org.cyberix.android.iotapi.interfaces;

import java.util.ArrayList;

import org.cyberix.android.iotapi.entity.device.DeviceIRCommand;

public interface IIRDeviceListener {
    void onIRCommandsLoaded(ArrayList<DeviceIRCommand> commands);
    void onIRCommandsLoadingFailed(Throwable throwable);
    void onIRCommandRemoved(String commandId);
}
