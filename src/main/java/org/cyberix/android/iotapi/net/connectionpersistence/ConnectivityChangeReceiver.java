/*
 * Reacts to connectivity broadcasts by probing the server over HTTP off the main thread and
 * reporting the result through two abstract callbacks. onReceive checks the active network. With
 * no network it calls serverDisconnected at once; otherwise it starts an RxJava task that runs
 * onConnected on an io thread and delivers the answer on the main thread. onConnected rewrites the
 * stored server URL into a plain-HTTP version endpoint and treats a 200 response as reachable.
 * Only one probe subscription is kept: each new connected broadcast disposes the previous one, so
 * an earlier probe cannot report after a newer one starts.
 */
package org.cyberix.android.iotapi.net.connectionpersistence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.ResourceObserver;
import io.reactivex.schedulers.Schedulers;

import java.net.HttpURLConnection;
import java.net.URL;

import timber.log.Timber;

public abstract class ConnectivityChangeReceiver extends BroadcastReceiver {

    private static final String TAG = "ConnectivityReceiver";
    /**
     * Base server URL, rewritten by getModifiedHttpUrl before every probe.
     */
    final private String mServerUrl;

    /**
     * Current probe. It is replaced on each connected broadcast and never cleared, so it may still
     * hold a finished subscription.
     */
    private Disposable subscription;

    protected ConnectivityChangeReceiver(String serverUrl){
        mServerUrl = serverUrl;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = null;
        if (cm != null) {
            activeNetwork = cm.getActiveNetworkInfo();
        }
        // A network that is still connecting counts here, but onConnected requires isConnected, so
        // such a network reaches the probe and then yields false there.
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

        Timber.tag(TAG).i(intent.getAction() + " isConnected " + isConnected);

        if (isConnected) {
            if (subscription != null) {
                subscription.dispose();
            }

            // fromCallable runs onConnected on a Schedulers.io thread so the blocking HTTP call
            // stays off the main thread. observeOn then moves the Boolean back, so serverConnected
            // and serverDisconnected run on the main thread.
            subscription = Observable.fromCallable(() -> onConnected(context))

                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())

                    .subscribeWith(new ResourceObserver<Boolean>() {

                        @Override
                        public void onNext(Boolean aBoolean) {
                            if (aBoolean) {
                                serverConnected();
                            } else
                                serverDisconnected();
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Any error in the stream is reported the same way as an unreachable
                            // server.
                            serverDisconnected();
                        }

                        @Override
                        public void onComplete() {
                    }
            });
        } else {
            serverDisconnected();
        }
    }

    /**
     * Returns true only when the active network is fully connected and the version endpoint
     * answers 200 within the 7000 ms timeouts. Any exception, such as a timeout, refused
     * connection or malformed URL, is logged and ends in the final return false.
     */
    private Boolean onConnected(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = null;
            if (cm != null) {
                activeNetwork = cm.getActiveNetworkInfo();
            }
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

            if (isConnected) {
                String modifiedHttpUrl = getModifiedHttpUrl(mServerUrl);
                Timber.tag(TAG).i("mServerUrl %s", mServerUrl);
                Timber.tag(TAG).i("getModifiedHttpUrl %s", modifiedHttpUrl);

                HttpURLConnection conn;

                URL url = new URL(modifiedHttpUrl);
                conn = (HttpURLConnection) url.openConnection();
                try {
                    // Connect and read timeouts are 7000 ms.
                    conn.setConnectTimeout(7000);
                    conn.setReadTimeout(7000);
                    conn.connect();

                    Timber.tag(TAG).i("getModifiedHttpUrl "
                            + "getResponseCode " + conn.getResponseCode() + " " + modifiedHttpUrl);

                    return conn.getResponseCode() == 200;
                } finally {
                    // Runs after the return value is computed, so the connection is released on
                    // both the success path and the exception path.
                    conn.disconnect();
                }
            }
        } catch (Exception e) {
            Timber.e(e.getCause());
        }
        return false;
    }

    private String getModifiedHttpUrl(String serverUrl) {
        return serverUrl.replaceAll("https://", "http://").replaceAll("73$","71") + "/api/v1/version";
    }

    /**
     * Called on the main thread when the probe got a 200.
     */
    public abstract void serverConnected();
    /**
     * Called directly from onReceive when there is no network, or on the main thread after a probe
     * that failed or returned anything but 200.
     */
    public abstract void serverDisconnected();
}
