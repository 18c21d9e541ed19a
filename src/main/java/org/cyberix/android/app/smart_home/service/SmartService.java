/*
 * Bound Android service that connects a SmartHomeWebSocket to the IoT server whenever a
 * connectivity receiver reports that server reachable. onCreate registers the receiver for the
 * server URL and creates the socket. On serverConnected the socket connects with the stored URL
 * and auth token, and the registered NetworkRequestListener then gets onCompleted;
 * serverDisconnected sends it onError. Clients bind through LocalBinder to reach this instance,
 * set the listener, and add or remove device listeners, which go straight to the socket. onDestroy
 * unregisters the receiver and closes the socket.
 */
package org.cyberix.android.app.smart_home.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.IBinder;

import org.cyberix.android.app.smart_home.api.websocket.SmartHomeWebSocket;
import org.cyberix.android.iotapi.interfaces.IDeviceListener;
import org.cyberix.android.iotapi.net.connectionpersistence.ConnectivityChangeReceiver;
import org.cyberix.android.iotapi.net.utils.Utils;
import org.cyberix.android.iotapi.net.websocket.ApiWebSocket;

import timber.log.Timber;

public class SmartService extends Service {
  private final String TAG = SmartService.class.getSimpleName();

  /**
   * Null until a client sets it, and both uses check for null, so connection events before that
   * are not reported to anyone.
   */
  private NetworkRequestListener mNetworkRequestListener;

  private ConnectivityChangeReceiver connectivityChangeReceiver;

  private final IBinder mBinder = new LocalBinder();

  private ApiWebSocket webSocket;

  public void setNetworkRequestListener(NetworkRequestListener networkRequestListener) {
    this.mNetworkRequestListener = networkRequestListener;
  }

  /**
   * The connect call comes first, so the listener hears of completion only after the connection
   * has been started.
   */
  private void completeInitialization() {
    connectWebSocket();
    if (mNetworkRequestListener != null) {
      mNetworkRequestListener.onCompleted();
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    Timber.tag(TAG).d("onCreate");

    // The receiver checks the given server URL, and serverConnected may fire more than once;
    // connectWebSocket skips connecting while the socket already reports connected.
    connectivityChangeReceiver = new ConnectivityChangeReceiver(Utils.getAuthIOT().getServerUrl()) {
      @Override
      public void serverConnected() {
        Timber.tag(TAG).d("serverConnected");
        completeInitialization();
      }

      @Override
      public void serverDisconnected() {
        Timber.tag(TAG).d("serverDisconnected");
        if (mNetworkRequestListener != null) {
          mNetworkRequestListener.onError("serverDisconnected");
        }
      }
    };

    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    registerReceiver(connectivityChangeReceiver, intentFilter);
    // The socket is created here but is connected only once the receiver reports the server.
    webSocket = new SmartHomeWebSocket();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Setting the field to null makes a repeated onDestroy skip the unregister call.
    if (connectivityChangeReceiver != null) {
      unregisterReceiver(connectivityChangeReceiver);
      connectivityChangeReceiver = null;
    }
    closeWebSocket();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // START_STICKY asks the system to recreate the service after it is killed; the intent itself
    // is not used.
    return START_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return this.mBinder;
  }

  public class LocalBinder extends Binder {
    public SmartService getService() {
      return SmartService.this;
    }
  }

  private void connectWebSocket() {
    // Recreates the socket if closeWebSocket has cleared it since onCreate.
    if (webSocket == null) {
      webSocket = new SmartHomeWebSocket();
    }
    Timber.tag(TAG).i("connectWebSocket, icConnected: %s", webSocket.isConnected());
    if (!webSocket.isConnected()) {
      webSocket.connect(Utils.getAuthIOT().getServerUrl(), Utils.getAuthIOT().getAuthToken());
    }
  }

  private void closeWebSocket() {
    Timber.tag(TAG).i("closeWebSocket, icConnected: %s", webSocket.isConnected());
    if (webSocket != null) {
      webSocket.close();
      webSocket = null;
    }
  }

  /**
   * Listener calls go straight to the socket, which exists from onCreate until closeWebSocket sets
   * it to null.
   */
  public void addOnDeviceListener(IDeviceListener iDeviceListener) {
    webSocket.addOnDeviceListener(iDeviceListener);
  }

  public boolean isListenerAdded() {
    return webSocket.isListenerAdded();
  }

  public void removeOnDeviceListener(IDeviceListener iDeviceListener) {
    webSocket.removeOnDeviceListener(iDeviceListener);
  }
}
