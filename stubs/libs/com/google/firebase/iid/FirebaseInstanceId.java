// Stand-in for Firebase Instance ID: a push token made on the device (the real SDK needs Google Play Services and Firebase's servers, which can't be had here).
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Hands out a push token made on the device: a random UUID kept in the {@code firebase_iid}
 * shared preferences of the running application (in memory when there is none).
 * {@link #deleteToken} always succeeds and drops the token, so the next request makes a new one.
 */
public final class FirebaseInstanceId {

    private static final String PREFS = "firebase_iid";
    private static final String KEY_TOKEN = "token";
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String memoryToken;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** A completed task holding the current token, made now if there is none. */
    public Task<InstanceIdResult> getInstanceId() {
        final String token = token();
        return Tasks.forResult(() -> token);
    }

    /** Drops the token; the sender id and scope are not used. */
    public synchronized void deleteToken(String senderId, String scope) {
        memoryToken = null;
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            prefs.edit().remove(KEY_TOKEN).commit();
        }
    }

    private synchronized String token() {
        SharedPreferences prefs = prefs();
        String token = prefs != null ? prefs.getString(KEY_TOKEN, null) : memoryToken;
        if (token == null) {
            token = UUID.randomUUID().toString();
            if (prefs != null) {
                prefs.edit().putString(KEY_TOKEN, token).commit();
            } else {
                memoryToken = token;
            }
        }
        return token;
    }

    /** The running application's preferences, or null when no application can be found. */
    private static SharedPreferences prefs() {
        try {
            Context app = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return app == null ? null : app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
