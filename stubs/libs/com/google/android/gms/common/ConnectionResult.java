// Stand-in for Google Play Services' connection result codes (the real library needs Google Play Services, which can't be had here).
package com.google.android.gms.common;

/**
 * The status code that says Google Play Services are usable.
 */
public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
