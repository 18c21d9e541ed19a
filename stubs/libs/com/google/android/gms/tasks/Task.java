// Stand-in for Google Play Services tasks: a task that is already complete (the real library comes with Google Play Services, which can't be had here).
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * A task that has already succeeded with its result. Success listeners are called on the main
 * thread, failure listeners never.
 */
public class Task<T> {

    private final T result;

    Task(T result) {
        this.result = result;
    }

    /** Calls the listener with the result on the main thread, after the current message. */
    public Task<T> addOnSuccessListener(OnSuccessListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(result));
        return this;
    }

    /** Keeps nothing: this task does not fail. */
    public Task<T> addOnFailureListener(OnFailureListener listener) {
        return this;
    }
}
