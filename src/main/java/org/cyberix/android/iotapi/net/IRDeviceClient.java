/*
 * Wraps the IDevices service calls for IR commands and device properties. getIRLearnedCommands,
 * runCommand, updateCommand and removeCommand subscribe to their own requests. Each request runs
 * on a new thread, and its result is handled on the Android main thread. addCommand and
 * changeDeviceProperty return reactive types that the caller subscribes to. The listener field is
 * read when a result arrives, not when the request starts, so setting or clearing it in between
 * decides whether that result is delivered. Only learned-command loading (success or failure) and
 * a successful removal reach the listener; every other outcome is only logged.
 */
package org.cyberix.android.iotapi.net;

import android.util.Log;

import com.google.gson.JsonObject;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableCompletableObserver;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

import org.cyberix.android.iotapi.entity.device.DeviceIRCommand;
import org.cyberix.android.iotapi.entity.device.DevicePropertyValue;
import org.cyberix.android.iotapi.interfaces.IIRDeviceAPI;
import org.cyberix.android.iotapi.interfaces.IIRDeviceListener;

import retrofit2.Response;

/**
 * Holds one listener at a time. Every callback except addCommand runs on the main thread and calls
 * the listener, if one is set when the result arrives; otherwise the result is dropped.
 */
public class IRDeviceClient extends AbstractClient<IDevices> implements IIRDeviceAPI {
    private static final String TAG = "IRDeviceClient";

    /**
     * The only listener slot, shared by all callbacks. Each callback checks it for null at
     * delivery time and skips the notification if it is empty.
     */
    private IIRDeviceListener irDeviceListener;

    public IRDeviceClient() {
        super(IDevices.class);
    }

    @Override
    public void addOnIRDeviceListener(IIRDeviceListener irDeviceListener) {
        // Overwrites any earlier listener, so a second registration silently replaces the first.
        this.irDeviceListener = irDeviceListener;
    }

    @Override
    public void removeOnIRDeviceListener(IIRDeviceListener irDeviceListener) {
        // The argument is not compared with the current listener; any call clears the slot.
        this.irDeviceListener = null;
    }

    @Override
    public void getIRLearnedCommands(String controllerId, String deviceNodeId) {
        // The observer is not kept anywhere, so nothing here can cancel the request once it has
        // started.
        client
                .getIRLearnedCommands(controllerId, deviceNodeId)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableSingleObserver<ArrayList<DeviceIRCommand>>() {
                    @Override
                    public void onSuccess(ArrayList<DeviceIRCommand> deviceIRCommands) {
                        Log.i(TAG, "getIRLearnedCommands, commands: " + deviceIRCommands);
                        if (irDeviceListener != null) {
                            irDeviceListener.onIRCommandsLoaded(deviceIRCommands);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        if (irDeviceListener != null) {
                            // The listener receives the raw Throwable, which may be a network,
                            // HTTP or parsing failure from the service call.
                            irDeviceListener.onIRCommandsLoadingFailed(e);
                        }
                        Log.e(TAG, "getIRLearnedCommands onError");
                    }
                });
    }

    @Override
    public void runCommand(String commandId, String controllerId, String deviceNodeId) {
        // Success is silent and errors are only logged.
        client
                .runIRCommand(commandId, controllerId, deviceNodeId)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableCompletableObserver() {
                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        Log.e(TAG, "runCommand onError");
                    }
                });
    }

    /**
     * Returns the service Single as it is, with no schedulers, so the caller chooses the threads.
     * The listener is never told about the new command.
     */
    @Override
    public Single<DeviceIRCommand> addCommand(String controllerId, String deviceNodeId, JsonObject body) {
        return client.addIRCommand(controllerId, deviceNodeId, body);
    }

    @Override
    public void updateCommand(String commandId, String controllerId, String deviceNodeId, JsonObject body) {
        // Uses the same threading as runCommand. Neither completion nor failure reaches the
        // listener; the caller gets no sign of the outcome beyond the log.
        client
                .updateIRCommand(commandId, controllerId, deviceNodeId, body)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableCompletableObserver() {
                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        Log.e(TAG, "updateCommand onError");
                    }
                });
    }

    @Override
    public void removeCommand(String commandId, String controllerId, String deviceNodeId) {
        // The order here is commandId first, then controllerId and deviceNodeId, as the service
        // method expects.
        client
                .removeIRCommand(commandId, controllerId, deviceNodeId)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableCompletableObserver() {
                    @Override
                    public void onComplete() {
                        if (irDeviceListener != null) {
                            // commandId comes from the method argument, captured by the observer,
                            // so the listener learns which command was removed.
                            irDeviceListener.onIRCommandRemoved(commandId);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        Log.e(TAG, "removeCommand onError");
                    }
                });
    }
    
    @Override
    public Completable changeDeviceProperty(String controllerId, String nodeId, String propertyId, DevicePropertyValue value) {
        // The inner request starts only when the returned Completable is subscribed, and each
        // subscription sends a new request. Because Retrofit delivers a Response<Void> for any
        // HTTP status, a non-2xx reply still arrives in onNext and completes the Completable; only
        // transport or conversion failures reach onError.
        return Completable.create(emitter ->
                client.changeDeviceProperty(controllerId, nodeId, propertyId, value)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<Response<Void>>() {
                    @Override
                    public void onNext(Response<Void> response) {
                        Log.i(TAG, "IRDeviceClient::changeDeviceProperty onNext " + response);
                        // Completion is signalled on the first response, without checking its
                        // status code; the inner onComplete that follows only logs.
                        emitter.onComplete();
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        Log.e(TAG, "IRDeviceClient::changeDeviceProperty onError");
                        emitter.onError(e);
                    }

                    @Override
                    public void onComplete() {
                        Log.i(TAG, "IRDeviceClient::changeDeviceProperty onCompleted");
                    }
                }));
    }
}
