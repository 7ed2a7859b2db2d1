/*
 * Watches activity resumes across the whole app and opens the runtime-state recovery screen when
 * the stored runtime state is blocked. register installs one instance per process. Each resume of
 * a foreign activity goes through maybePrompt, which reads the state through a cache of
 * THROTTLE_MS and blocks repeat prompts with promptScheduled until a delayed reset on the main
 * thread clears it or one of the app's own screens resumes.
 */
package com.multi.appspace.app.product;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.multi.appspace.app.splash.SplashActivity;

import java.lang.ref.WeakReference;

final class RecoveryLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    private static RecoveryLifecycleCallbacks instance;
    private static final long THROTTLE_MS = 2000;  // 2 秒内不重复检查
    /**
     * Bound to the main looper, so resetPrompt runs on the same thread as the lifecycle callbacks
     * that read promptScheduled.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * A weak reference, so a destroyed activity is not kept alive by this callback.
     */
    private WeakReference<Activity> resumedActivity = new WeakReference<>(null);
    private volatile long lastCheckTime;
    private volatile boolean lastPromptResult;
    private boolean promptScheduled;

    private RecoveryLifecycleCallbacks() {
    }

    /**
     * The null check runs under the class lock, so repeated calls never register a second
     * callback.
     */
    static synchronized void register(Application app) {
        if (instance != null) {
            return;
        }
        instance = new RecoveryLifecycleCallbacks();
        app.registerActivityLifecycleCallbacks(instance);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumedActivity = new WeakReference<>(activity);

        // 忽略我们自己的页面，防止自我弹框
        if (activity instanceof RuntimeStateRecoveryActivity
                || activity instanceof StartupDiagnosticsActivity
                || activity instanceof SplashActivity) {
            // Resuming one of these screens clears the guard, so the next foreign resume can
            // prompt again.
            promptScheduled = false;
            return;
        }

        maybePrompt(activity);
    }

    @Override public void onActivityPaused(Activity activity) {}
    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override public void onActivityStopped(Activity activity) {}
    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    @Override
    public void onActivityDestroyed(Activity activity) {
        Activity current = resumedActivity.get();
        if (current == activity) {
            resumedActivity.clear();
        }
    }

    /**
     * Reuses the last answer within THROTTLE_MS. For example, a read at t=0 that returns blocked
     * is reused for a resume at t=1500 without reading again, and a resume at t=2500 reads again.
     */
    private boolean shouldPrompt(Activity activity) {
        long now = System.currentTimeMillis();
        if (now - lastCheckTime < THROTTLE_MS) {
            return lastPromptResult;
        }
        lastCheckTime = now;
        lastPromptResult = RuntimeStateReader.readState(activity).blocked;
        return lastPromptResult;
    }

    private void maybePrompt(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (promptScheduled) {
            return;  // 已调度过，不重复
        }
        if (!shouldPrompt(activity)) {
            return;
        }
        // The flag is set before the recovery screen starts, so resumes that arrive before the
        // reset do not open a second one.
        promptScheduled = true;
        RuntimeStateRecoveryActivity.start(activity);
        // 1 秒后重置
        handler.postDelayed(this::resetPrompt, 1000);
    }

    private void resetPrompt() {
        promptScheduled = false;
    }
}
