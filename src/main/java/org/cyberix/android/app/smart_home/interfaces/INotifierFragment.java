package org.cyberix.android.app.smart_home.interfaces;

import com.google.gson.JsonObject;

import org.cyberix.android.iotapi.entity.device.Device;
import org.cyberix.android.iotapi.entity.device.DevicePropertyValue;

/**
 * Requests a device page sends to its host: device details, rename, reset, removal, property
 * writes, history loading and refresh.
 */
public interface INotifierFragment {
  void onDetailsFragment(Device device);

  void renameDevice(final Device device);

  void resetDevice(final Device device);

  void applyHistory(String startDateTime, Device device, String sessionId, String delta);

  void checkedDataStatus(String deviceName, String property, String ds);

  void startRemoveDevice(final Device device);

  void launchAddController();

  void refreshDevices();

  /**
   * Tells the host whether the list is currently scrolled.
   */
  void onScrolled(boolean isScrolled);

  void setProperties(String property, Device device);

  void setPropertiesDevice(String devUuid, String property, JsonObject json);

  void setPropertiesDevice(String type, String property, String action, DevicePropertyValue devicePropertyValue);

  void checkOldHistory(String host, String port, String session, String name, String property, String timestamp);
}
