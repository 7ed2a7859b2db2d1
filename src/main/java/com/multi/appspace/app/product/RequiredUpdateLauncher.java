/*
 * Opens RequiredUpdateActivity whenever HostUpdateManager says an update is required, checking
 * when an activity resumes and when the update status changes. install registers one process-wide
 * instance as both lifecycle callback and update listener. The instance holds the last resumed
 * activity through a weak reference and launches from it. launchPending blocks repeat launches
 * until the update screen resumes, the status stops being REQUIRED, or one second passes.
 */
package com.multi.appspace.app.product;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

final class RequiredUpdateLauncher implements Application.ActivityLifecycleCallbacks,
        HostUpdateManager.UpdateListener {

    /**
     * Main-looper handler, so the delayed reset of launchPending runs on the main thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static RequiredUpdateLauncher instance;

    /**
     * Weak, so a destroyed activity is not kept alive by this static instance.
     */
    private WeakReference<Activity> activityRef = new WeakReference<>(null);
    private boolean launchPending;

    private RequiredUpdateLauncher() {
    }

    /**
     * Synchronized and idempotent: later calls do not register a second set of callbacks.
     */
    static synchronized void install(Application app) {
        if (instance != null) {
            return;
        }
        instance = new RequiredUpdateLauncher();
        app.registerActivityLifecycleCallbacks(instance);
        HostUpdateManager.addListener(instance);
    }

    @Override
    public void onUpdateChanged(AppUpdateInfo info, AppUpdateInfo.UpdateStatus status) {
        if (status != AppUpdateInfo.UpdateStatus.REQUIRED) {
            // Clearing here lets a later REQUIRED status launch again at once.
            launchPending = false;
            return;
        }
        Activity activity = activityRef.get();
        // Skips the launch when the update screen is already the current activity.
        if (activity != null && !(activity instanceof RequiredUpdateActivity)) {
            launchIfRequired(activity);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        activityRef = new WeakReference<>(activity);
        if (activity instanceof RequiredUpdateActivity) {
            // Reaching the update screen ends the pending launch.
            launchPending = false;
            return;
        }
        launchIfRequired(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Clears only when the destroyed activity is the one tracked, since a newer activity may
        // already have resumed.
        if (activityRef.get() == activity) {
            activityRef.clear();
        }
    }

    private void launchIfRequired(Activity activity) {
        if (activity == null || activity.isFinishing() || launchPending) {
            return;
        }
        if (!HostUpdateManager.isUpdateRequired(activity)) {
            return;
        }
        launchPending = true;
        RequiredUpdateActivity.start(activity);
        // Fallback reset: if the update screen never resumes, the next resume or status change can
        // try again after one second.
        handler.postDelayed(this::clearLaunchPending, 1000L);
    }

    private void clearLaunchPending() {
        launchPending = false;
    }
}
