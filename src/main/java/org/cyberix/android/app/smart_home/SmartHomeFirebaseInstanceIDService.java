/*
 * Gets Firebase Cloud Messaging registration token refreshes: onNewToken logs each new token and
 * passes it to sendRegistrationToServer, which only logs it.
 */
package org.cyberix.android.app.smart_home;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

public class SmartHomeFirebaseInstanceIDService extends FirebaseMessagingService {

    private static final String TAG = "SmartHomeFirebaseInstanceIDService";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(TAG, "Refreshed token: " + token);

        sendRegistrationToServer(token);
    }

    private void sendRegistrationToServer(String token) {
        Log.i(TAG, "sendRegistrationToServer " + token);
    }
}
