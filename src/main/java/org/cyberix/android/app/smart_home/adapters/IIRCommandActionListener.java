/*
 * Callbacks for actions on one IR command: removing or running it by id, and toggling its
 * favourite state.
 */
package org.cyberix.android.app.smart_home.adapters;

import org.cyberix.android.iotapi.entity.device.DeviceIRCommand;

public interface IIRCommandActionListener {
    void onCommandRemove(String deviceIRCommandId);
    void onCommandRun(String deviceIRCommandId);
    void onToggleFavorite(DeviceIRCommand command, boolean isFavorite);
}
