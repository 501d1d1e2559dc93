/*
 * Stand-in for the Google Play services Tasks API (com.google.android.gms.tasks.Tasks): makes the
 * completed Tasks that the other stand-ins return.
 */
package com.google.android.gms.tasks;

public final class Tasks {
    private Tasks() {
    }

    /** A task that completed successfully with the given result. */
    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<TResult>(result, null);
    }

    /** A task that failed with the given exception. */
    public static <TResult> Task<TResult> forException(Exception exception) {
        // A null exception is not rejected here and gives a task that counts as successful; Play
        // services rejects null.
        return new Task<TResult>(null, exception);
    }
}
