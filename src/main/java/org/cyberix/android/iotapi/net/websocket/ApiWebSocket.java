/*
 * Maintains one authenticated WebSocket to the server's event endpoint and reconnects it when it
 * drops. connect builds a wss URI carrying the auth token, opens it with a blocking handshake over
 * a socket factory from UnsafeSSLContext, then checks the hostname against the SSL session.
 * Incoming text goes to the subclass through notifyListeners. After abnormal or remote closes, a
 * reconnect is scheduled 2000 ms later on the Handler using credentials from Utils. Close code
 * 1011 instead refreshes the token before reconnecting. close cancels pending reconnects and nulls
 * the Handler, so close callbacks that follow it post nothing.
 */
package org.cyberix.android.iotapi.net.websocket;

import android.os.Build;
import android.os.Handler;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.net.Socket;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.cyberix.android.iotapi.entity.account.AuthUserEntity;
import org.cyberix.android.iotapi.interfaces.IDeviceListener;
import org.cyberix.android.iotapi.net.RefreshTokenClient;
import org.cyberix.android.iotapi.net.utils.UnsafeSSLContext;
import org.cyberix.android.iotapi.net.utils.Utils;
import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;

import timber.log.Timber;

public abstract class ApiWebSocket {

    /**
     * A plain list that allows duplicates, because add does not check for an existing entry.
     */
    protected ArrayList<IDeviceListener> iDeviceListeners;
    protected String TAG;
    private WebSocketClient webSocketClient;
    /**
     * Bound to the Looper of the thread that created it. Every delayed reconnect is posted here,
     * and setting the field to null is what stops further reconnects.
     */
    protected Handler mHandler;

    public ApiWebSocket() {
        this("DeviceWebSocketDefaultTag");
    }

    public ApiWebSocket(String tag) {
        TAG = tag;
        iDeviceListeners = new ArrayList<>();
    }

    public void addOnDeviceListener(IDeviceListener iDeviceListener) {
        iDeviceListeners.add(iDeviceListener);
    }

    /**
     * remove drops only the first equal entry; the isEmpty check just skips the call on an empty
     * list.
     */
    public void removeOnDeviceListener(IDeviceListener iDeviceListener) {
        if (!iDeviceListeners.isEmpty())
            iDeviceListeners.remove(iDeviceListener);
    }

    /**
     * Cancels any pending reconnect before making a fresh Handler, so repeated connects do not
     * stack delayed reconnects. The calling thread needs a Looper, or new Handler() throws. This
     * call also blocks until the handshake finishes.
     */
    public void connect(String serverUrl, String authToken) {
        if (mHandler != null)
            mHandler.removeCallbacksAndMessages(null);
        mHandler = new Handler();

        initWebSocket(serverUrl, authToken);
    }

    private void initWebSocket(String serverUrl, String authToken) {
        // The auth token goes into the query string of the URI.
        URI uri = buildUri(serverUrl, authToken);
        // With a client already present, it is closed and replaced by a new client built for
        // the current URI.
        if (this.webSocketClient == null) {
            // Ping, pong and closing callbacks only log. Open, message, close and error are
            // forwarded to the overridable methods below.
            this.webSocketClient = new WebSocketClient(uri) {
                @Override
                public void onWebsocketPing(WebSocket connection, Framedata f) {
                    super.onWebsocketPing(connection, f);
                    Timber.tag(TAG).d("onWebsocketPing");
                }

                @Override
                public void onWebsocketPong(WebSocket connection, Framedata f) {
                    super.onWebsocketPong(connection, f);
                    Timber.tag(TAG).d("onWebsocketPong");
                }

                @Override
                public void onCloseInitiated(int code, String reason) {
                    super.onCloseInitiated(code, reason);
                    Timber.tag(TAG).d("onCloseInitiated");
                }

                @Override
                public void onClosing(int code, String reason, boolean remote) {
                    super.onClosing(code, reason, remote);
                    Timber.tag(TAG).d("onClosing");
                }

                @Override
                public void onWebsocketClosing(WebSocket conn, int code, String reason, boolean remote) {
                    super.onWebsocketClosing(conn, code, reason, remote);
                    Timber.tag(TAG).d("onWebsocketClosing");
                }

                @Override
                public void onOpen(ServerHandshake serverHandshake) {
                    onOpenedState(serverHandshake);
                }

                @Override
                public void onMessage(String message) {
                    notifyListeners(message);
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    onClosedState(code, reason, remote);
                }

                @Override
                protected void onSetSSLParameters(SSLParameters sslParameters) {
                    // Below API level 25 (N_MR1), the library's default SSL parameter setup is
                    // skipped. The explicit hostname check after connecting still runs on all
                    // levels.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                        super.onSetSSLParameters(sslParameters);
                    }
                }

                @Override
                public void onError(Exception e) {
                    onErrorState(e);
                }
            };
            Timber.tag(TAG).d("connectWebSocket getConnectionLostTimeout %s", webSocketClient.getConnectionLostTimeout());

            // In seconds; this is the library's ping-based lost-connection check interval.
            webSocketClient.setConnectionLostTimeout(5);
            // The URI carries the auth token, so only the host is logged
            Timber.tag(TAG).d("connectWebSocket %s", uri.getHost());
            // Must run before connectBlocking, because the socket factory matters only when the
            // socket is created.
            tryToSetUnsafeClient(this.webSocketClient);

            try {
                // Blocks until the handshake completes or fails. An interruption is only printed,
                // and execution falls through to the hostname check.
                webSocketClient.connectBlocking();
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }

            HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
            Socket webSocket = webSocketClient.getSocket();
            SSLSocket sslSocket = (SSLSocket) webSocket;
            SSLSession s = sslSocket.getSession();

            // Compares the certificate in the session with uri.getHost() using the platform
            // default verifier. On a mismatch, the connection is closed with POLICY_VALIDATION
            // (1008).
            if (!hv.verify(uri.getHost(), s)) {
                Timber.e("Expected not found %s", uri.getHost());
                webSocketClient.closeConnection(CloseFrame.POLICY_VALIDATION, "Hostname mismatch");
            } else {
                Timber.i("Expected Success");
            }

        } else {
            Timber.tag(TAG).d("reconnectWebSocket %s", uri.getHost());
            // A local close with NORMAL (1000) does not meet the reconnect condition in
            // onClosedState, so the old client does not schedule a reconnect of its own.
            if (!webSocketClient.isClosed()) {
                webSocketClient.closeConnection(CloseFrame.NORMAL, "");
            }
            webSocketClient = null;
            // Recursion goes only one level deep: the field is now null, so the nested call takes
            // the first branch.
            initWebSocket(serverUrl, authToken);
        }
    }

    /**
     * Keeps only the host and port of serverUrl and always uses wss. With port 8443 and token T,
     * the result ends in host:8443/api/v1/event_ws?token=T.
     */
    private URI buildUri(String serverUrl, String authToken) {
        return URI.create("wss://" + URI.create(serverUrl).getHost()
                + getServerPort(serverUrl)
                + "/api/v1/event_ws?token=" + authToken);
    }

    private String getServerPort(String serverUrl) {
        URI uri = URI.create(serverUrl);
        // getPort returns -1 when the URL has no explicit port, which gives an empty suffix so the
        // scheme's default port applies. Port 8443 gives ":8443".
        return uri.getPort() > 1 ? ":" + uri.getPort() : "";
    }

    /**
     * Default only logs. Reconnection is handled in onClosedState, not here.
     */
    protected void onErrorState(Exception e) {
        Timber.e("WebSocketClient onErrorState");
    }

    protected void onOpenedState(ServerHandshake serverHandshake) {
        Timber.tag(TAG).i("onOpen, status " + serverHandshake.getHttpStatus() + ", message: " + serverHandshake.getHttpStatusMessage());
    }

    /**
     * Reconnects after 2000 ms when the code is above NORMAL (1000), equals NEVER_CONNECTED (-1),
     * or the remote side closed. UNEXPECTED_CONDITION (1011) triggers a token refresh instead. For
     * example, a remote close with 1000 reconnects, a local close with 1000 does nothing, and 1011
     * refreshes. Credentials are read from Utils when the post fires, so a newly stored token is
     * used.
     */
    protected void onClosedState(int code, String reason, boolean remote) {
        Timber.tag(TAG).i("onClose, code: " + code + ", reason: " + reason + ", remote: " + remote);
        if (code > CloseFrame.NORMAL || code == CloseFrame.NEVER_CONNECTED || remote) {
            // Read once, so the null check and the post use the same handler even if close()
            // clears the field.
            Handler handler = mHandler;
            if (code != CloseFrame.UNEXPECTED_CONDITION) {
                if (handler != null)
                    handler.postDelayed(() -> connect(Utils.getAuthIOT().getServerUrl(), Utils.getAuthIOT().getAuthToken()), 2000);
            } else
                tryToUpdateToken();
        }
    }

    /**
     * A failure to build the context is only printed, and the client is left without this custom
     * socket factory.
     */
    private void tryToSetUnsafeClient(WebSocketClient webSocketClient) {
        try {
            SSLContext sslContext = UnsafeSSLContext.getContext("SSL");
            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            webSocketClient.setSocketFactory(sslSocketFactory);
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            e.printStackTrace();
        }
    }

    /**
     * Exchanges the stored refresh token for new tokens on a new thread, then handles the result
     * on the main thread.
     */
    private void tryToUpdateToken() {
        RefreshTokenClient refreshTokenClient = new RefreshTokenClient();

        refreshTokenClient.refreshToken(
                Utils.getAuthIOT().getRefreshToken())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<AuthUserEntity>() {
                    @Override
                    public void onComplete() {
                        Timber.tag(TAG).i("onCompleted");
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e.getCause(), "tryToUpdateToken error");
                        // Reconnects after 2000 ms as for other close codes; a token still
                        // expired then gets another 1011 and another refresh.
                        Handler handler = mHandler;
                        if (handler != null)
                            handler.postDelayed(() -> connect(Utils.getAuthIOT().getServerUrl(), Utils.getAuthIOT().getAuthToken()), 2000);
                    }

                    @Override
                    public void onNext(AuthUserEntity authUserEntity) {
                        Timber.tag(TAG).i("refreshToken new access token");
                        // Both tokens are stored before reconnecting, so the connect lambda reads
                        // the new access token.
                        Utils.getAuthIOT().setRefreshToken(authUserEntity.refresh_token);
                        Utils.getAuthIOT().setNewAuthToken(authUserEntity.access_token);
                        // close() nulls mHandler and cancels pending posts, so a fresh Handler is
                        // created here to schedule the reconnect 3000 ms later.
                        close();
                        if (mHandler == null) mHandler = new Handler();
                        mHandler.postDelayed(() -> connect(Utils.getAuthIOT().getServerUrl(), Utils.getAuthIOT().getAuthToken()), 3000);
                    }
                });
    }

    protected abstract void notifyListeners(String message);

    /**
     * Each step checks for null first, so repeated calls do nothing further. The local NORMAL
     * close does not trigger a reconnect, and by then the handler is already null.
     */
    public void close() {
        Timber.tag(TAG).d("closeWebSocket");
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        if (webSocketClient != null) {
            Timber.d("webSocketClient isClosed/isClosing: "
                    + webSocketClient.isClosed() + "/" + webSocketClient.isClosing());
            if (!webSocketClient.isClosed()) {
                webSocketClient.closeConnection(CloseFrame.NORMAL, "");
            }
            // Cleared so the next connect builds a new client.
            webSocketClient = null;
        }
    }

    /**
     * True only when a client exists, its socket has been created, and that socket reports itself
     * connected.
     */
    public boolean isConnected() {
        if (webSocketClient == null)
            return false;
        if (webSocketClient.getSocket() == null)
            return false;
        return webSocketClient.getSocket().isConnected();
    }

    /**
     * Looks for any listener whose owner equals "devices". getOwner must not return null, or
     * equals would throw.
     */
    public boolean isListenerAdded() {
        boolean result = false;
        for (IDeviceListener listener : iDeviceListeners) {
            if (listener.getOwner().equals("devices")) {
                result = true;
                break;
            }
        }
        return result;
    }
}
