/*
 * Sends device and controller requests through the inherited client and turns most replies into
 * IDeviceListener callbacks. The fire-and-forget methods subscribe themselves. Each runs its
 * request on a new thread and handles the reply on the Android main thread, where it notifies
 * every registered listener through a specific callback, notifyRequestFailed or
 * notifyRequestCompleted. A few methods instead hand the client's Observable back untouched, for
 * the caller to subscribe and schedule. The only state is the listener list and the
 * isRemovingDeviceStarted flag. startRemoveDevice, cancelRemoveDevice, startAddDevice and the
 * removal reply all write that flag.
 */
package org.cyberix.android.iotapi.net;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonObject;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.cyberix.android.iotapi.entity.device.Controller;
import org.cyberix.android.iotapi.entity.device.ControllerAddBody;
import org.cyberix.android.iotapi.entity.device.ControllerSettings;
import org.cyberix.android.iotapi.entity.device.Device;
import org.cyberix.android.iotapi.entity.device.DeviceInfo;
import org.cyberix.android.iotapi.entity.device.DevicePropertyRequest;
import org.cyberix.android.iotapi.entity.device.DevicePropertyValue;
import org.cyberix.android.iotapi.entity.device.DeviceStatus;
import org.cyberix.android.iotapi.entity.device.DskBody;
import org.cyberix.android.iotapi.entity.device.History;
import org.cyberix.android.iotapi.entity.device.HistoryBody;
import org.cyberix.android.iotapi.entity.device.QrCodeBody;
import org.cyberix.android.iotapi.entity.device.VariableTitle;
import org.cyberix.android.iotapi.entity.house.House;
import org.cyberix.android.iotapi.enums.EDeviceType;
import org.cyberix.android.iotapi.enums.ERequestError;
import org.cyberix.android.iotapi.interfaces.IDeviceAPI;
import org.cyberix.android.iotapi.interfaces.IDeviceListener;

import retrofit2.Response;

import timber.log.Timber;

public class DevicesClient extends AbstractClient<IDevices> implements IDeviceAPI {

    private static final String TAG = "ClientDevices";
    /**
     * Listeners are notified in registration order. Nearly every notification comes from an
     * observer callback on the main thread, but onHouseChanged and the start-remove loop run on
     * the caller's thread. The list keeps duplicates, so a listener added twice hears each event
     * twice.
     */
    private ArrayList<IDeviceListener> iDeviceListeners = new ArrayList<>();
    /**
     * Set to true only when a removal request gets a reply. It is cleared by the next
     * start-remove, cancel-remove or start-add call, or by a removal error.
     */
    private boolean isRemovingDeviceStarted;

    /**
     * Passes the IDevices interface type to AbstractClient. The client field that every request
     * here goes through is inherited from that superclass.
     */
    public DevicesClient(){
        super(IDevices.class);
    }

    /**
     * Returns the server's full device list with no scheduler, no type filter and no listener
     * call. getDevicesByHome below is the variant that filters the list and notifies listeners.
     */
    public Observable<List<Device>> getDevicesByHomeRx(String houseId){
        return client.getDevicesByHome(houseId);
    }

    /**
     * Reads controllerId, nodeId and title from the device at call time, so the caller must set
     * the new title on the device before calling.
     */
    public void renameDevice(Device device){
        Log.i(TAG, "renameDevice "+device.title);
        // subscribeOn starts the request on a fresh thread, and observeOn moves every callback
        // below to the main thread. The same pattern repeats in each self-subscribing method of
        // this class.
        client.renameDevice(device.controllerId, device.nodeId, new VariableTitle(device.title))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<Response<Void>>() {
                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "renameDevice "+e.getMessage());
                        e.printStackTrace();
                        notifyRequestFailed(ERequestError.ERROR_DEVICE_RENAME);
                    }

                    @Override
                    public void onNext(Response<Void> response) {
                        Log.i(TAG, "renameDevice OK");
                        for (IDeviceListener dl: iDeviceListeners){
                            dl.onDeviceRenamed(device.id, device.title);
                        }
                    }
                });

    }
    /**
     * Sends a fixed one-item JSON array string as the request body. Success is only logged, and a
     * failure is reported to listeners through notifyRequestFailed.
     */
    public void resetDevice(Device device){
        Timber.i("resetDevice %s", device.title);
        client.resetDevice(device.controllerId, device.nodeId, "[\"TAMPER\"]")
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<Response<Void>>() {
                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e("resetDevice %s", e.getMessage());
                        e.printStackTrace();
                        notifyRequestFailed(ERequestError.ERROR_DEVICE_RENAME);
                    }

                    @Override
                    public void onNext(Response<Void> response) {
                        Timber.i("resetDevice OK");
                    }
                });

    }
    /**
     * Chooses the endpoint from the device status. For example, a device whose status is
     * NOT_WORKING goes through removeDeadDevice, and any other status goes through removeDevice.
     */
    public void startRemoveDevice(Device device){
        Log.i(TAG, "startRemoveDevice "+device.title+" device STATUS "+ device.status);
        // Clears any true value left by an earlier removal, so the flag only reflects this
        // request.
        isRemovingDeviceStarted = false;
        // dead devices are removed through a separate request
        (device.status == DeviceStatus.NOT_WORKING
                ? client.removeDeadDevice(device.controllerId, device.nodeId)
                : client.removeDevice(device.controllerId, device.nodeId))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<Response<Void>>() {
                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "startRemoveDevice "+e.getMessage());
                        e.printStackTrace();
                        isRemovingDeviceStarted = false;
                        notifyRequestFailed(ERequestError.ERROR_DEVICE_REMOVE);
                    }

                    @Override
                    public void onNext(Response<Void> response) {
                        // The flag turns true once any reply arrives, so isRemovingDeviceStarted
                        // tells callers the server accepted the start.
                        isRemovingDeviceStarted = true;
                        Log.i(TAG, "startRemoveDevice OK");
                    }
                });
        // This loop runs as soon as subscribe returns, without waiting for the server. Listeners
        // hear onDeviceStartRemove even when the request later fails, and in that case they also
        // get ERROR_DEVICE_REMOVE.
        for (IDeviceListener dl: iDeviceListeners){
            dl.onDeviceStartRemove(device);
        }
    }

    /**
     * Reads the flag without synchronization. Its writes happen on the caller's thread and on the
     * main thread.
     */
    public boolean isRemovingDeviceStarted() {
        return isRemovingDeviceStarted;
    }

    /**
     * Clears the flag at once, before the server answers, so isRemovingDeviceStarted reads false
     * even if this cancel request then fails.
     */
    public void cancelRemoveDevice(Device device){
        Log.i(TAG, "cancelRemoveDevice "+device.title);
        isRemovingDeviceStarted = false;
        client
                .cancelRemoveDevice(device.controllerId, device.nodeId)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<Response<Void>>() {
                    @Override
                    public void onComplete() {
                        Log.i(TAG, "cancelRemoveDevice onCompleted");
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "cancelRemoveDevice "+e.getMessage());
                        e.printStackTrace();
                        notifyRequestFailed(ERequestError.ERROR_DEVICE_CANCEL_REMOVE);
                    }

                    @Override
                    public void onNext(Response<Void> response) {
                        Log.i(TAG, "cancelRemoveDevice OK");
                    }
                });

    }
    /**
     * Also clears the removal flag, so starting an add ends any removal state this class was
     * tracking. Failures reach listeners as ERROR_DEVICE_ADD, while success is only logged.
     */
    public void startAddDevice(String controllerId, DeviceInfo deviceInfo){
        Log.i(TAG, "startAddDevice "+controllerId);
        isRemovingDeviceStarted = false;
        client
                .addDevice(controllerId, deviceInfo)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<Response<Void>>() {
                               @Override
                               public void onComplete() {
                                   Log.i(TAG, "startAddDevice onCompleted");
                               }

                               @Override
                               public void onError(Throwable e) {
                                   Log.i(TAG, "startAddDevice "+e.getMessage());
                                   e.printStackTrace();
                                   notifyRequestFailed(ERequestError.ERROR_DEVICE_ADD);
                               }

                               @Override
                               public void onNext(Response<Void> response) {
                                   Log.i(TAG, "startAddDevice OK");
                               }
                           }
                );

    }
    /**
     * Is keyed by the controller alone and leaves the removal flag untouched. Failures reach
     * listeners as ERROR_DEVICE_CANCEL_ADD.
     */
    public void cancelAddDevice(String controllerId){
        Log.i(TAG, "cancelAddDevice "+controllerId);
        client
                .cancelAddDevice(controllerId)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<Response<Void>>() {
                               @Override
                               public void onComplete() {
                                   Log.i(TAG, "cancelAddDevice onCompleted");
                               }

                               @Override
                               public void onError(Throwable e) {
                                   Log.i(TAG, "cancelAddDevice "+e.getMessage());
                                   e.printStackTrace();
                                   notifyRequestFailed(ERequestError.ERROR_DEVICE_CANCEL_ADD);
                               }

                               @Override
                               public void onNext(Response<Void> response) {
                                   Log.i(TAG, "cancelAddDevice OK");
                               }
                           }
                );

    }

    /**
     * Appends without checking, so a listener added twice is notified twice.
     */
    public void addOnDeviceListener(IDeviceListener iDeviceListener){
        iDeviceListeners.add(iDeviceListener);
    }
    /**
     * ArrayList.remove drops only the first equal entry. A listener added twice therefore stays
     * registered once after one call.
     */
    public void removeOnDeviceListener(IDeviceListener iDeviceListener){
        if (iDeviceListeners.size() > 0) {
            iDeviceListeners.remove(iDeviceListener);
        }
    }

    /**
     * Sends one value addressed by propertyId. On a reply, the whole Response goes to every
     * listener's onResponse, and an error reaches them as ERROR_CHANGE_PROPERTY.
     */
    public void changeDeviceProperty(String controllerId, String nodeId, String propertyId, DevicePropertyValue value){
        Log.i(TAG, "changeDeviceProperty "+propertyId);
        client
                .changeDeviceProperty(controllerId, nodeId, propertyId, value)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<Response<Void>>() {
                    @Override
                    public void onComplete() {
                        Log.i(TAG, "changeDeviceProperty onCompleted");
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        Log.e(TAG, "changeDeviceProperty onError");
                        notifyRequestFailed(ERequestError.ERROR_CHANGE_PROPERTY);
                    }

                    @Override
                    public void onNext(Response<Void> response) {
                        Log.i(TAG, "changeDeviceProperty OK, "+response);
                        notifyRequestCompleted(response);
                    }
                })
        ;

    }

    /**
     * Sends an arbitrary JSON object for the node through changeChanelProperty, with no
     * propertyId. Replies and errors reach listeners the same way as in the other overload.
     */
    @Override
    public void changeDeviceProperty(String controllerId, String nodeId, JsonObject obj) {
        Log.i(TAG, "changeDeviceProperty! "+controllerId +" "+nodeId +" "+obj);
        client
               .changeChanelProperty( controllerId,  nodeId,  obj)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<Response<Void>>() {
                    @Override
                    public void onComplete() {
                        Log.i(TAG, "changeDeviceProperty onCompleted");
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        Log.e(TAG, "changeDeviceProperty onError");
                        notifyRequestFailed(ERequestError.ERROR_CHANGE_PROPERTY);
                    }

                    @Override
                    public void onNext(Response<Void> response) {
                        Log.i(TAG, "changeDeviceProperty OK, "+response);
                        notifyRequestCompleted(response);
                    }
                })
        ;

    }

    /**
     * Builds the request from the device's title, disabled, muted and channels as they are at call
     * time. The controllerId travels both in the body and in the call, while nodeId is taken from
     * the request. Replies and errors are only logged, and no listener is told.
     */
    public void changeProperty(String controllerId, Device device){

        DevicePropertyRequest request = new DevicePropertyRequest( controllerId,
            device.nodeId,
                device.title, device.disabled, device.muted, device.getChannels()
                                                          );

        client
                .changeDeviceProperty(controllerId, request.nodeId,  request)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<Response<Void>>() {
                    @Override
                    public void onComplete() {
                        Log.i(TAG, "changeProperty onCompleted");
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        Log.e(TAG, "changeProperty onError");

                    }

                    @Override
                    public void onNext(Response<Void> response) {
                        Log.i(TAG, "changeProperty OK, "+response);
                    }
                })
        ;

    }

    /**
     * Subscribes to addControllerObservable and reports only failures to listeners. Callers that
     * need the created controller should subscribe to that Observable themselves.
     */
    public void addController(String houseId, ControllerSettings controllerSettings){
        Log.i(TAG, "addController "+houseId+" "+controllerSettings);
        addControllerObservable(houseId, controllerSettings)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<Object>() {
                    @Override
                    public void onComplete() {
                        Log.i(TAG, "addController onCompleted");
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        Log.e(TAG, "addController onError <"+e.getMessage()+"> "+e.getCause());
                        // Maps errors by message text. An error whose message contains "Device
                        // with mac" becomes ERROR_CONTROLLER_NOT_FOUND, and a null message or any
                        // other text becomes ERROR_CONTROLLER_ADDING.
                        if (e.getMessage() != null && e.getMessage().contains("Device with mac")){
                            notifyRequestFailed(ERequestError.ERROR_CONTROLLER_NOT_FOUND);
                        } else {
                            notifyRequestFailed(ERequestError.ERROR_CONTROLLER_ADDING);
                        }
                    }

                    @Override
                    public void onNext(Object object) {
                        Log.e(TAG, "addController onNext "+object);
                    }
                })
        ;

    }
    /**
     * A fire-and-forget call whose reply and errors are only logged. No listener is notified
     * either way.
     */
    public void checkedDataStatus(String controllerId,  String nodeId, String propertyId){

        client
                .checkedDataStatus( controllerId, nodeId, propertyId)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<Response<Void>>() {
                                    @Override
                                    public void onComplete() {
                                        Log.i(TAG, "changeDeviceProperty onCompleted");
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        e.printStackTrace();
                                        Log.e(TAG, "changeDeviceProperty onError");
                                    }

                                    @Override
                                    public void onNext(Response<Void> response) {
                                        Log.i(TAG, "changeDeviceProperty OK, "+response);
                                    }
                                }
                        )
        ;

    }


    /**
     * All six filter values are passed through unchanged. The reply reaches listeners as a
     * Response through onResponse, and an error reaches them as ERROR_OLD_HISTORY.
     */
    public void  checkOldHistory(String controllerId, String nodeId, String propertyId, String apartment, String group, String serial){

        client
                .checkOldHistory(controllerId, nodeId, propertyId, apartment, group, serial)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<Response<History>>() {
                               @Override
                               public void onComplete() {
                                   Log.i(TAG, "checkOldHistory onCompleted");
                               }

                               @Override
                               public void onError(Throwable e) {
                                   e.printStackTrace();
                                   Log.e(TAG, "checkOldHistory onError");
                                   notifyRequestFailed(ERequestError.ERROR_OLD_HISTORY);
                               }

                               @Override
                               public void onNext(Response<History> historyResponse) {
                                   // A Retrofit Response has a null body for an empty or non-2xx
                                   // reply. Such a reply is swapped for Response.success around a
                                   // History built from an empty string, which carries code 200.
                                   // Listeners therefore always get a non-null body here, but they
                                   // lose the original status code.
                                   if(historyResponse.body()==null)
                                   {
                                       historyResponse = Response.success(new History(""));
                                   }
                                   Log.i(TAG, "checkOldHistory, code: "+historyResponse.code()+" historyResponse.body() "+historyResponse.body());
                                   notifyRequestCompleted(historyResponse);
                               }
                           }
                )
        ;

    }
    /**
     * The property update is chained after applyHistory gets any response. If applyHistory fails
     * in onError, the update is skipped.
     */
    public void applyHistory(String controllerId, Device device, String propertyId, String histid){

        // nodeId is taken from the device now. The follow-up changeProperty reads the device's
        // fields only when the reply arrives, so changes made to the device in between are sent.
        client
                .applyHistory(controllerId,  device.nodeId, propertyId, new HistoryBody(histid))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<Response<Void>>() {
                    @Override
                    public void onComplete() {
                        Log.i(TAG, "applyHistory onCompleted");
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        Log.e(TAG, "applyHistory onError");
                    }

                    @Override
                    public void onNext(Response<Void> voidResponse) {
                        Log.i(TAG, "applyHistory, code: "+voidResponse.code());
                       changeProperty(controllerId, device);
                    }
                })
        ;

    }
    /**
     * Wraps the key in a DskBody with a fixed type string. Replies and errors are only logged.
     */
    public void postDsk(String controllerId, String dskKey){
        DskBody dskBody = new DskBody("Z_WAY_DEVICE", dskKey);
        client.postDsk(controllerId, dskBody)

                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<Response<Void>>() {
                    @Override
                    public void onComplete() {
                        Log.i(TAG, "postDsk onCompleted");
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        Log.e(TAG, "postDsk onError");
                    }

                    @Override
                    public void onNext(Response<Void> response) {
                        Log.i(TAG, "postDsk OK, "+response);
                    }
                })
        ;
    }

    /**
     * Goes through the same client.postDsk call as postDsk, but with a QrCodeBody.
     */
    public void postQrCode(String controllerId, String dskKey){
        QrCodeBody qrCodeBody = new QrCodeBody("Z_WAY_DEVICE", dskKey);
        client.postDsk(controllerId, qrCodeBody)

                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<Response<Void>>() {
                    @Override
                    public void onComplete() {
                        Log.i(TAG, "postQrCode onCompleted");
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        Log.e(TAG, "postQrCode onError");
                    }

                    @Override
                    public void onNext(Response<Void> response) {
                        Log.i(TAG, "postQrCode OK, "+response.message());
                        // Only a reply whose reason phrase is "Conflict" is reported, as
                        // ERROR_VIRTUAL_ALREADY_EXISTS. Any other reply, and every error, is only
                        // logged.
                        if(response != null && "Conflict".equals(response.message())) {
                            notifyRequestFailed(ERequestError.ERROR_VIRTUAL_ALREADY_EXISTS);
                        }
                    }
                })
        ;

    }



    /**
     * Returns the client's Observable with no scheduler applied, so the caller picks the threads
     * when subscribing.
     */
    public Observable<Object> addControllerObservable(String houseId, ControllerSettings controllerSettings){

            Controller.CONTROLLER_TYPE controllerType;

        JsonObject properties = new JsonObject();
        // TextUtils.isEmpty treats null and "" alike. A null or empty ctlMac builds an EthernetCom
        // body with ip, port and boundRate, and any other ctlMac builds a Z_WAY body that holds
        // only ctlMac.
        if (TextUtils.isEmpty(controllerSettings.ctlMac)){
            controllerType = Controller.CONTROLLER_TYPE.EthernetCom;
            properties.addProperty("ip", controllerSettings.ip);
            properties.addProperty("port", controllerSettings.port);
            properties.addProperty("boundRate", controllerSettings.boundRate);
        } else {
            controllerType = Controller.CONTROLLER_TYPE.Z_WAY;
            properties.addProperty("ctlMac", controllerSettings.ctlMac);
        }
        return client
                .addController(new ControllerAddBody( houseId,  properties, controllerType));


    }

    /**
     * Loads the device list, drops meter types and hands the result to every listener through
     * onDevicesLoaded. Errors become ERROR_NO_HOUSES or ERROR_DEVICES_LOAD.
     */
    public void getDevicesByHome(String houseId){
        Log.i(TAG, "getDevicesByHome "+houseId);
        // Splits the list into single devices, drops the MERCURY206, MERCURY230, PULSAR and
        // LOGIKA942 types, then collects the rest back into one list. For example, a reply of
        // [MERCURY230, A, PULSAR] emits [A]. An empty reply still emits one empty list, which
        // listeners receive.
        Observable<List<Device>> observable = client
                .getDevicesByHome(houseId)
                .subscribeOn(Schedulers.newThread())
                .flatMapIterable(devices -> devices)
                .filter(device -> device.deviceType != EDeviceType.MERCURY206 &&
                        device.deviceType != EDeviceType.MERCURY230 &&
                        device.deviceType != EDeviceType.PULSAR &&
                        device.deviceType != EDeviceType.LOGIKA942)
                .toList().flatMapObservable(Observable::just)

                .observeOn(AndroidSchedulers.mainThread());

        observable.subscribe(new DisposableObserver<List<Device>>() {
            @Override
            public void onComplete() {
                Log.i(TAG, "onCompleted");
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                Log.e(TAG, "getDevicesByHome "+e.getMessage());
                e.printStackTrace();
                // An empty or null houseId is reported as ERROR_NO_HOUSES, since the request had
                // no house to address.
                if (TextUtils.isEmpty(houseId)){
                    notifyRequestFailed(ERequestError.ERROR_NO_HOUSES);
                } else {
                    notifyRequestFailed(ERequestError.ERROR_DEVICES_LOAD);
                }
            }

            @Override
            public void onNext(List<Device> deviceList) {
                Log.i(TAG, "getDevicesByHome OK "+deviceList.size());

                for (IDeviceListener deviceListener: iDeviceListeners){

                    // Calls properties() on every device once per listener, and ignores its return
                    // value. With no listeners registered it is never called.
                    for (Device device: deviceList) {
                        device.properties();
                    }
                    // Each listener gets its own ArrayList copy, so changing one listener's list
                    // does not affect the others. The Device objects inside are shared.
                    deviceListener.onDevicesLoaded(new ArrayList<>(deviceList));
                }
            }
        });
    }

    /**
     * Makes no request and forwards the house to listeners at once, on the caller's thread.
     */
    public void onHouseChanged(House house) {
        for (IDeviceListener deviceListener: iDeviceListeners){
            deviceListener.onHouseChanged(house);
        }
    }

    /**
     * Returns the client's Observable unsubscribed and unscheduled.
     */
    public Observable<Device> getDeviceByController(String controllerId, String nodeId)
    {
        return client.getDeviceByController(controllerId, nodeId);
    }

    /**
     * Every call site sits in an observer callback that runs on the main thread.
     */
    private void notifyRequestFailed(ERequestError requestError){
        for (IDeviceListener deviceListener: iDeviceListeners){
            deviceListener.onRequestFailed(requestError);
        }
    }
    /**
     * Passes the raw Response on with no tag saying which request it answers. Its callers are both
     * changeDeviceProperty overloads and checkOldHistory.
     */
    private void notifyRequestCompleted(Response response){
        for (IDeviceListener deviceListener: iDeviceListeners){
            deviceListener.onResponse(response);
        }
    }
}
