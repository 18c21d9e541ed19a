// Stand-in for Firebase Cloud Messaging: only the scope constant the app passes to deleteToken (the real SDK needs Google Play Services and Firebase's servers, which can't be had here).
package com.google.firebase.messaging;

/**
 * Holds the token scope that the app names when it deletes its push token.
 */
public final class FirebaseMessaging {

    /** Scope of the push token, as passed to {@code FirebaseInstanceId.deleteToken}. */
    public static final String INSTANCE_ID_SCOPE = "FCM";

    private FirebaseMessaging() {
    }
}
