// Stand-in for Google Play Services tasks: makes completed tasks (the real library comes with Google Play Services, which can't be had here).
package com.google.android.gms.tasks;

/**
 * Makes tasks that are already complete.
 */
public final class Tasks {

    private Tasks() {
    }

    /** A task that has succeeded with the given result. */
    public static <T> Task<T> forResult(T result) {
        return new Task<>(result);
    }
}
