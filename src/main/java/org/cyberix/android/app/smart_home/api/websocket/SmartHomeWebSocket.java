/*
 * Handles text frames from the smart-home websocket. It reads the "type" member and turns the
 * whole payload into the matching message class with Gson. Each message then goes to the
 * IDeviceListener entries inherited from ApiWebSocket, to the default EventBus, or to both,
 * depending on the type. Types not named in the switch are ignored. Open, abnormal close and error
 * callbacks post a sticky NetworkMessage, so subscribers that register later still get the last
 * known connection state.
 */
package org.cyberix.android.app.smart_home.api.websocket;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.cyberix.android.iotapi.entity.device.Controller;
import org.cyberix.android.iotapi.interfaces.IDeviceListener;
import org.cyberix.android.iotapi.net.messages.AnalyticStatusChangedMessage;
import org.cyberix.android.iotapi.net.messages.CameraMessage;
import org.cyberix.android.iotapi.net.messages.ControllerAddMessage;
import org.cyberix.android.iotapi.net.messages.ControllerRemoveMessage;
import org.cyberix.android.iotapi.net.messages.ControllerStatusMessage;
import org.cyberix.android.iotapi.net.messages.DSKAddMessage;
import org.cyberix.android.iotapi.net.messages.DataStatusChangedMessage;
import org.cyberix.android.iotapi.net.messages.DeviceAddedMessage;
import org.cyberix.android.iotapi.net.messages.DeviceAssociationMessage;
import org.cyberix.android.iotapi.net.messages.DeviceChangeMessage;
import org.cyberix.android.iotapi.net.messages.DeviceRemoveMessage;
import org.cyberix.android.iotapi.net.messages.DeviceStatusMessage;
import org.cyberix.android.iotapi.net.messages.DividedZonesMessage;
import org.cyberix.android.iotapi.net.messages.HouseCreateMessage;
import org.cyberix.android.iotapi.net.messages.HouseRemoveMessage;
import org.cyberix.android.iotapi.net.messages.NetworkMessage;
import org.cyberix.android.iotapi.net.messages.PropChangeMessage;
import org.cyberix.android.iotapi.net.messages.VariableMessage;
import org.cyberix.android.iotapi.net.websocket.ApiWebSocket;
import org.greenrobot.eventbus.EventBus;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

import timber.log.Timber;

public class SmartHomeWebSocket extends ApiWebSocket {

    /**
     * One Gson instance, created in the constructor and reused to deserialize every incoming
     * message.
     */
    private final Gson gson;
    public SmartHomeWebSocket() {
        super(SmartHomeWebSocket.class.getSimpleName());
        gson = new Gson();

    }
    @Override
    protected void notifyListeners(String message) {
        Timber.tag(TAG).i("websocket message");

        // The payload is parsed here only to read its type; each case below parses the same string
        // again with gson.fromJson into its own class.
        JsonObject object = JsonParser.parseString(message).getAsJsonObject();
        // Every frame must be a JSON object with a string "type" member, otherwise parsing or
        // getAsString throws out of this method before any listener or EventBus subscriber is
        // called.
        switch (object.get("type").getAsString()) {
            case "HOUSE_REMOVE": {
                HouseRemoveMessage houseRemoveMessage = gson.fromJson(message, HouseRemoveMessage.class);
                EventBus.getDefault().post(houseRemoveMessage);
                break;
            }
            case "HOUSE_CREATE": {
                HouseCreateMessage houseCreateMessage = gson.fromJson(message, HouseCreateMessage.class);
                EventBus.getDefault().post(houseCreateMessage);
                break;
            }
            case "DEVICE_ASSOCIATION": {
                DeviceAssociationMessage deviceAssociationMessage = gson.fromJson(message, DeviceAssociationMessage.class);
                // Listeners are called one after another on the thread delivering the frame, in
                // the order of iDeviceListeners.
                for (IDeviceListener listener : iDeviceListeners) {
                    listener.onDeviceAssociation(deviceAssociationMessage);
                }
                break;
            }
            case "DEVICE_ADD": {
                DeviceAddedMessage deviceAddedMessage = gson.fromJson(message, DeviceAddedMessage.class);
                for (IDeviceListener listener : iDeviceListeners) {
                    listener.onDeviceAdded(deviceAddedMessage);
                }
                break;
            }
            case "DEVICE_CHANGE": {
                DeviceChangeMessage deviceChangeMessage = gson.fromJson(message, DeviceChangeMessage.class);
                for (IDeviceListener listener : iDeviceListeners) {
                    listener.onDeviceChanged(deviceChangeMessage);
                }
                break;
            }
            case "DEVICE_REMOVE": {
                DeviceRemoveMessage deviceRemoveMessage = gson.fromJson(message, DeviceRemoveMessage.class);
                for (IDeviceListener listener : iDeviceListeners) {
                    // Listeners get only the removed nodeId, not the whole DeviceRemoveMessage.
                    listener.onDeviceRemoved(deviceRemoveMessage.nodeId);
                }
                break;
            }
            case "DEVICE_STATUS_CHANGE": {
                DeviceStatusMessage deviceStatusMessage = gson.fromJson(message, DeviceStatusMessage.class);
                for (IDeviceListener listener : iDeviceListeners) {
                    listener.onDeviceStatusChanged(deviceStatusMessage);
                }
                break;
            }
            case "VARIABLE_CHANGE": {
                VariableMessage variableMessage = gson.fromJson(message, VariableMessage.class);
                // VARIABLE_CHANGE goes to both channels: EventBus subscribers first, then each
                // device listener with the same object.
                EventBus.getDefault().post(variableMessage);
                for (IDeviceListener listener : iDeviceListeners) {
                    listener.onVariableChanged(variableMessage);
                }
                break;
            }
            case "CONTROLLER_ADD": {
                Timber.tag(TAG).i("onMessage CONTROLLER_ADD");
                ControllerAddMessage controllerAddMessage = gson.fromJson(message, ControllerAddMessage.class);
                for (IDeviceListener listener : iDeviceListeners) {
                    // A fresh ControllerStatusMessage is built for each listener from
                    // controllerInfo's status and id, so device listeners see a controller add as
                    // a status change and never share one instance.
                    ControllerStatusMessage status = new ControllerStatusMessage();
                    status.status = controllerAddMessage.controllerInfo.status;
                    status.controllerId = controllerAddMessage.controllerInfo.id;
                    listener.onControllerStatusChanged(status);
                }
                // EventBus subscribers receive the inner controllerInfo object, not the
                // ControllerAddMessage wrapper.
                EventBus.getDefault().post(controllerAddMessage.controllerInfo);
                break;
            }
            case "DEVICE_ADD_NEED_DSK": {
                DSKAddMessage dKSAddMessage = gson.fromJson(message, DSKAddMessage.class);
                for (IDeviceListener listener : iDeviceListeners) {
                    listener.onDskAddMessage(dKSAddMessage);
                }
                break;
            }
            case "CONTROLLER_REMOVE": {
                ControllerRemoveMessage controllerRemoveMessage = gson.fromJson(message, ControllerRemoveMessage.class);
                for (IDeviceListener listener : iDeviceListeners) {
                    listener.onControllerRemoved(controllerRemoveMessage.controllerId);
                }
                // EventBus subscribers get a Controller that carries only the removed id, with
                // empty strings for the other three constructor arguments.
                EventBus.getDefault().post(new Controller(controllerRemoveMessage.controllerId, "", "", ""));
                break;
            }
            case "CONTROLLER_STATUS": {
                ControllerStatusMessage controllerStatusMessage = gson.fromJson(message, ControllerStatusMessage.class);
                for (IDeviceListener listener : iDeviceListeners) {
                    listener.onControllerStatusChanged(controllerStatusMessage);
                }
                // Unlike VARIABLE_CHANGE and PROP_CHANGE, listeners are notified here before the
                // EventBus post.
                EventBus.getDefault().post(controllerStatusMessage);
                break;
            }
            case "DATA_STATUS_CHANGE": {
                DataStatusChangedMessage dataStatusChangedMessage = gson.fromJson(message, DataStatusChangedMessage.class);
                for (IDeviceListener listener : iDeviceListeners) {
                    listener.onDataStatusChanged(dataStatusChangedMessage);
                }
                break;
            }
            case "ANALYTIC_STATUS_CHANGE": {
                AnalyticStatusChangedMessage analyticStatusChangedMessage = gson.fromJson(message, AnalyticStatusChangedMessage.class);
                for (IDeviceListener listener : iDeviceListeners) {
                    listener.onAnalyticStatusChanged(analyticStatusChangedMessage);
                }
                break;
            }
            case "DIVIDED_ZONE_CHANGE": {
                DividedZonesMessage dividedZonesMessage = gson.fromJson(message, DividedZonesMessage.class);
                for (IDeviceListener listener : iDeviceListeners) {
                    listener.onDividedZoneMessage(dividedZonesMessage);
                }
                break;
            }
            // Camera QR messages reach only EventBus subscribers; device listeners are not called.
            case "ADD_FLUSSONIC_CAMERA_QR": {
                CameraMessage cameraMessage = gson.fromJson(message, CameraMessage.class);
                EventBus.getDefault().post(cameraMessage);
                break;
            }
            case "PROP_CHANGE": {
                PropChangeMessage propChangeMessage = gson.fromJson(message, PropChangeMessage.class);
                EventBus.getDefault().post(propChangeMessage);
                for (IDeviceListener listener : iDeviceListeners) {
                    listener.onDevicePropertyChanged(propChangeMessage);
                }
                break;
            }
        }
    }

    @Override
    protected void onClosedState(int code, String reason, boolean remote) {
        super.onClosedState(code, reason, remote);
        // Only closes with a code other than CloseFrame.NORMAL (1000) report offline. After a
        // normal close the sticky NetworkMessage(true) from the last open stays in place.
        if ( code != CloseFrame.NORMAL) {
            EventBus.getDefault().postSticky(new NetworkMessage(false));
        }
    }

    @Override
    protected void onOpenedState(ServerHandshake handshakedata) {
        super.onOpenedState(handshakedata);
        // Posted sticky, so it replaces the previously stored sticky NetworkMessage and is
        // delivered to subscribers that register later.
        EventBus.getDefault().postSticky(new NetworkMessage(true));
    }

    @Override
    protected void onErrorState(Exception ex) {
        super.onErrorState(ex);
        // Any error reports offline, whatever close code may follow.
        EventBus.getDefault().postSticky(new NetworkMessage(false));
    }
}
