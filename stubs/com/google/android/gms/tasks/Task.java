/*
 * Stand-in for the Google Play services Tasks API (com.google.android.gms.tasks.Task): the result
 * of an operation of the other stand-ins (topic subscription, sign-in, sign-out, database writes).
 * Every Task here is created already complete (by Tasks.forResult / Tasks.forException); completion
 * listeners are called on the main thread, posted with a main-thread Handler. Only the members the
 * app calls are here.
 */
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
    private final TResult result;
    private final Exception exception;

    Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    /** True when the operation succeeded (no exception). */
    public boolean isSuccessful() {
        return exception == null;
    }

    /**
     * The result of a successful task. A failed task throws its exception when it is an instance of
     * exceptionType, otherwise a RuntimeException wrapping it.
     */
    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        if (exception != null) {
            if (exceptionType.isInstance(exception)) {
                throw exceptionType.cast(exception);
            }
            // A plain RuntimeException, where the Play services Task throws its subclass
            // RuntimeExecutionException.
            throw new RuntimeException(exception);
        }
        return result;
    }

    /** Calls listener.onComplete(this) on the main thread. */
    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }

    /**
     * Calls listener.onComplete(this) on the main thread, unless the activity has been destroyed
     * by then (an activity-scoped listener goes away with its activity).
     */
    public Task<TResult> addOnCompleteListener(final Activity activity,
                                               final OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Only a destroyed activity stops the call; Play services already drops an
                // activity-scoped listener when the activity stops.
                if (!activity.isDestroyed()) {
                    listener.onComplete(Task.this);
                }
            }
        });
        return this;
    }
}
