/*
 * Callbacks a device-API user registers to hear about controllers, devices, properties, variables,
 * divided zones and the house. Pushed events arrive as parsed message objects from the
 * net.messages package. Request outcomes arrive in three ways: onDevicesLoaded with the device
 * list, onResponse with a raw Retrofit response, or onRequestFailed with an ERequestError naming
 * the failed operation. Each callback has a distinct type or name, so an implementation must
 * provide all of them, even those it ignores.
 */
package org.cyberix.android.iotapi.interfaces;

import java.util.ArrayList;

import org.cyberix.android.iotapi.entity.device.Controller;
import org.cyberix.android.iotapi.entity.device.Device;
import org.cyberix.android.iotapi.entity.house.House;
import org.cyberix.android.iotapi.enums.ERequestError;
import org.cyberix.android.iotapi.net.messages.AnalyticStatusChangedMessage;
import org.cyberix.android.iotapi.net.messages.ControllerStatusMessage;
import org.cyberix.android.iotapi.net.messages.DSKAddMessage;
import org.cyberix.android.iotapi.net.messages.DataStatusChangedMessage;
import org.cyberix.android.iotapi.net.messages.DeviceAddedMessage;
import org.cyberix.android.iotapi.net.messages.DeviceAssociationMessage;
import org.cyberix.android.iotapi.net.messages.DeviceChangeMessage;
import org.cyberix.android.iotapi.net.messages.DeviceStatusMessage;
import org.cyberix.android.iotapi.net.messages.DividedZonesMessage;
import org.cyberix.android.iotapi.net.messages.PropChangeMessage;
import org.cyberix.android.iotapi.net.messages.VariableMessage;

import retrofit2.Response;

public interface IDeviceListener {
    String getOwner();

    void onControllerRemoved(String controllerId);
    void onDeviceStartAdd(Controller controller);
    void onDeviceAdded(DeviceAddedMessage message);
    /**
     * Receives only the node id of the removed device, whereas onDeviceStartRemove receives the
     * whole Device.
     */
    void onDeviceRemoved(String deviceNodeId);
    void onDeviceStartRemove(Device device);
    void onDevicePropertyChanged(PropChangeMessage propChangeMessage);
    /**
     * Receives the full list at once rather than one device at a time.
     */
    void onDevicesLoaded(ArrayList<Device> list);
    void onDskAddMessage(DSKAddMessage message);
    void onDeviceRenamed(String deviceId, String newTitle);
    void onDeviceChanged(DeviceChangeMessage changeMessage);
    void onAnalyticStatusChanged(AnalyticStatusChangedMessage statusMessage);
    void onDeviceStatusChanged(DeviceStatusMessage statusMessage);
    void onControllerStatusChanged(ControllerStatusMessage statusMessage);
    void onRequestFailed(ERequestError error);
    void onDataStatusChanged(DataStatusChangedMessage statusChangedMessage);
    /**
     * The Response is a raw type with no body type parameter, so a handler must check the code and
     * cast the body itself.
     */
    void onResponse(Response response);
    void onVariableChanged(VariableMessage variableMessage);
    void onDividedZoneMessage(DividedZonesMessage dividedZonesMessage);
    void onDeviceAssociation(DeviceAssociationMessage message);
    void onHouseChanged(House house);
}
