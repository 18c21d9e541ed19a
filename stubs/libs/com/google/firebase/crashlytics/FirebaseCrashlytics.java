// Stand-in for Firebase Crashlytics: records to the log (the real SDK needs Google Play Services and Firebase's servers, which can't be had here).
package com.google.firebase.crashlytics;

import timber.log.Timber;

/**
 * Writes recorded exceptions to the log instead of sending them to a crash server.
 */
public final class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        Timber.tag(TAG).e(throwable, "Recorded exception");
    }
}
