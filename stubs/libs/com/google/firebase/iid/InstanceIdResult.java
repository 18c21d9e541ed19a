// Stand-in for Firebase Instance ID's result (the real SDK needs Google Play Services and Firebase's servers, which can't be had here).
package com.google.firebase.iid;

/**
 * The result of {@link FirebaseInstanceId#getInstanceId()}: the push token.
 */
public interface InstanceIdResult {

    String getToken();
}
