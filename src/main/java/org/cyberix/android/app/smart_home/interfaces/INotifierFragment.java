/*
 * Device actions an implementer carries out on request: show details, rename, reset or remove a
 * device, apply or check property history, check data status, add a controller, refresh the device
 * list and react to scrolling. Properties can be set for a whole Device, as a JsonObject for one
 * node, or one property at a time by its id with a DevicePropertyValue.
 */
package org.cyberix.android.app.smart_home.interfaces;

import com.google.gson.JsonObject;

import org.cyberix.android.iotapi.entity.device.Device;
import org.cyberix.android.iotapi.entity.device.DevicePropertyValue;

public interface INotifierFragment {
  void onDetailsFragment(Device device);

  void renameDevice(final Device device);

  void resetDevice(final Device device);

  void applyHistory(String controllerId, Device device, String propertyId, String historyId);

  void checkedDataStatus(String controllerId, String nodeId, String propertyId);

  void startRemoveDevice(final Device device);

  void launchAddController();

  void refreshDevices();

  void onScrolled(boolean isScrolled);

  void setProperties(String controllerId, Device device);

  void setPropertiesDevice(String controllerId, String nodeId, JsonObject json);

  void setPropertiesDevice(String controllerId, String nodeId, String propertyId, DevicePropertyValue devicePropertyValue);

  void checkOldHistory(String controllerId, String nodeId, String propertyId, String apartment, String group, String serial);
}
