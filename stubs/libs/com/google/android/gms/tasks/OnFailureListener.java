// Stand-in for Google Play Services tasks: the failure callback (the real library comes with Google Play Services, which can't be had here).
package com.google.android.gms.tasks;

/**
 * Receives the exception of a task that failed.
 */
public interface OnFailureListener {

    void onFailure(Exception e);
}
