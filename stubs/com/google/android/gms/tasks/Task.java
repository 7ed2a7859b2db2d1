/*
 * STAND-IN for Google Play services' Task (com.google.android.gms.tasks.Task), which is not
 * available to this build. Only the members the app calls. Every stand-in task is already complete
 * when it is handed out, since no stand-in does background work.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for a finished asynchronous operation: it holds either a result or the exception that
 * ended it, and runs completion listeners on the main thread.
 */
public class Task<TResult> {

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private final TResult result;
    private final Exception exception;

    Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    /** True when the operation ended with a result rather than an exception. */
    public boolean isSuccessful() {
        return exception == null;
    }

    /** The result of a successful operation; a failed one throws with its exception as cause. */
    public TResult getResult() {
        if (exception != null) {
            throw new IllegalStateException("Task failed", exception);
        }
        return result;
    }

    /** The exception that ended a failed operation, or null for a successful one. */
    public Exception getException() {
        return exception;
    }

    /**
     * Runs the listener on the main thread. The task is already complete, so the listener is
     * posted at once rather than called inside the caller's stack.
     */
    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        MAIN_HANDLER.post(() -> listener.onComplete(this));
        return this;
    }
}
