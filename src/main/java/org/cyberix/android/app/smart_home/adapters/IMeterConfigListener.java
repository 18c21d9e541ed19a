/*
 * Supplies meter configuration: sets up configs for a device, returns input kinds for a kind
 * string, and requests them, reporting success or failure through InputKindsListener.
 */
package org.cyberix.android.app.smart_home.adapters;

import java.util.List;

import org.cyberix.android.iotapi.entity.device.Device;
import org.cyberix.android.iotapi.entity.meter.InputKind;

public interface IMeterConfigListener {
    interface InputKindsListener {
        void onConfigLoaded();

        void onConfigLoadFailed();
    }
    void setupMeterConfigs(Device device);
    List<InputKind> getInputKinds(String kind);
    void requestInputKinds(InputKindsListener inputKindsListener);
}
