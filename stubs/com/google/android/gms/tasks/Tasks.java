/*
 * STAND-IN for Google Play services' Tasks (com.google.android.gms.tasks.Tasks), which is not
 * available to this build. Only what the other stand-ins need to hand out finished tasks.
 */
package com.google.android.gms.tasks;

/** Stand-in factory for tasks that are complete when created. */
public final class Tasks {

    private Tasks() {
    }

    /** A task that completed successfully with the given result. */
    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<>(result, null);
    }

    /** A task that failed with the given exception. */
    public static <TResult> Task<TResult> forException(Exception exception) {
        return new Task<>(null, exception);
    }
}
