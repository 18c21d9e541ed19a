// Stand-in for Firebase Cloud Messaging's service (the real SDK needs Google Play Services and Firebase's servers, which can't be had here).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A plain service that the host hands push messages and new tokens to, by calling
 * {@link #onMessageReceived} and {@link #onNewToken} on an instance it has created (for example
 * with Robolectric's {@code buildService}). Nothing calls them on its own.
 */
public class FirebaseMessagingService extends Service {

    /** Called with a push message; does nothing unless overridden. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /** Called with a new push token; does nothing unless overridden. */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
