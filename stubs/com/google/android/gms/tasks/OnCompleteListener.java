/*
 * STAND-IN for Google Play services' OnCompleteListener
 * (com.google.android.gms.tasks.OnCompleteListener), which is not available to this build.
 */
package com.google.android.gms.tasks;

/** Stand-in: called once a Task has completed, successfully or not. */
public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
