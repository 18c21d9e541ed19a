// Stand-in for Google Play Services tasks: the success callback (the real library comes with Google Play Services, which can't be had here).
package com.google.android.gms.tasks;

/**
 * Receives the result of a task that succeeded.
 */
public interface OnSuccessListener<T> {

    void onSuccess(T result);
}
