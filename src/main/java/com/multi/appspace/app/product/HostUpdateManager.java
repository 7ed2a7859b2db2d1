/*
 * Keeps one process-wide update policy for the host app and judges it against the built-in version
 * code through AppUpdateInfo.statusFor. initialize, called directly or lazily by the
 * Context-taking getters, loads the active policy from SpacePolicyStore on top of a baseline and
 * installs the required-update launcher and lifecycle callbacks. Checks are run by a pluggable
 * PolicyFetcher, and their outcomes are posted to the main looper and reported with whatever
 * policy is current at delivery. acceptRemotePolicy swaps the active policy under the class
 * monitor, which guards all mutable fields, and then posts a notification to the registered
 * listeners.
 */
package com.multi.appspace.app.product;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.multi.appspace.runtime.client.diagnostics.DiagnosticEvent;
import com.multi.appspace.runtime.client.diagnostics.RuntimeAnomaly;

import java.util.concurrent.CopyOnWriteArrayList;

public final class HostUpdateManager {
    /**
     * Every status in this class is computed against this code. It also seeds the baseline policy
     * used at startup and as the fallback in deliverResult.
     */
    private static final int VERSION_CODE = 1010;
    private static final String VERSION_NAME = "1.0.10-api36-runtime-profile";

    private static final String LOG_TAG = "HostUpdateManager";
    /**
     * Result callbacks and listener notifications are all posted here, so they run on the main
     * thread whatever thread the fetcher or caller used.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lets notifyListeners iterate without a lock while other threads add or remove
     * listeners. addIfAbsent keeps a listener from being registered twice.
     */
    private static final CopyOnWriteArrayList<UpdateListener> listeners = new CopyOnWriteArrayList<>();
    private static PolicyFetcher updateHandler;
    /**
     * Readers prefer pendingPolicy when it is non-null and fall back to activePolicy. Both are
     * read and written only while holding the class monitor.
     */
    private static AppUpdateInfo activePolicy;
    private static AppUpdateInfo pendingPolicy;
    /**
     * Non-null marks the manager as initialized; it is set once and never cleared.
     */
    private static Application application;

    private HostUpdateManager() { }

    public interface UpdateListener {
        void onUpdateChanged(AppUpdateInfo policy, AppUpdateInfo.UpdateStatus status);
    }

    public interface PolicyCallback {
        void onFetched(AppUpdateInfo policy, String source, Throwable error);
    }

    public interface PolicyFetcher {
        void fetch(CheckMode mode, PolicyCallback callback);
    }

    public enum CheckMode {
        BACKGROUND,
        USER_INITIATED
    }

    public enum ResultCode {
        SUCCESS,
        FAILED,
        UNAVAILABLE
    }

    public static final class UpdateResult {
        public final ResultCode code;
        public final AppUpdateInfo policy;
        public final AppUpdateInfo.UpdateStatus requirement;
        public final Throwable error;

        UpdateResult(
                ResultCode code,
                AppUpdateInfo policy,
                AppUpdateInfo.UpdateStatus requirement,
                Throwable error) {
            this.code = code;
            this.policy = policy;
            this.requirement = requirement;
            this.error = error;
        }
    }

    public interface UpdateResultCallback {
        void onResult(UpdateResult result);
    }

    /**
     * The early return makes repeated calls no-ops, so only the first Application passed in is
     * kept.
     */
    public static synchronized void initialize(Application app) {
        if (application != null) {
            return;
        }
        application = app;
        // The store receives a baseline built from the built-in version and returns the policy
        // that becomes active.
        activePolicy = SpacePolicyStore.applyActivePolicy(app, AppUpdateInfo.createBaseline(VERSION_CODE, VERSION_NAME));
        RequiredUpdateLauncher.install(app);
        RecoveryLifecycleCallbacks.register(app);
        // The status is computed here only for the log line.
        AppUpdateInfo.UpdateStatus status = activePolicy.statusFor(VERSION_CODE);
        Log.i(LOG_TAG, "initialized source=" + activePolicy.source + " status=" + status);
    }

    public static void warmUp() { }

    public static void setUpdateHandler(PolicyFetcher handler) {
        synchronized (HostUpdateManager.class) {
            updateHandler = handler;
        }
    }

    /**
     * Null listeners are ignored.
     */
    public static void addListener(UpdateListener listener) {
        if (listener != null) {
            listeners.addIfAbsent(listener);
        }
    }

    public static void removeListener(UpdateListener listener) {
        listeners.remove(listener);
    }

    public static int getVersionCode() {
        return VERSION_CODE;
    }

    public static String getVersionName() {
        return VERSION_NAME;
    }

    /**
     * If the manager was never initialized and the context yields no Application, both policy
     * fields are still null and null is returned.
     */
    public static AppUpdateInfo getCurrentPolicy(Context context) {
        ensureInitialized(context);
        synchronized (HostUpdateManager.class) {
            return pendingPolicy != null ? pendingPolicy : activePolicy;
        }
    }

    public static AppUpdateInfo.UpdateStatus getRequirement(Context context) {
        return getCurrentPolicy(context).statusFor(VERSION_CODE);
    }

    public static boolean isUpdateRequired(Context context) {
        return getRequirement(context) == AppUpdateInfo.UpdateStatus.REQUIRED;
    }

    public static boolean showRequiredUpdateIfNeeded(Context context) {
        if (!isUpdateRequired(context)) {
            return false;
        }
        RequiredUpdateActivity.start(context);
        return true;
    }

    public static boolean openUpdateUrlForCurrent(Context context) {
        return openUpdateUrl(context, getCurrentPolicy(context).downloadUrl);
    }

    public static boolean openUpdateUrl(Context context, String url) {
        // A null context, or a URL that AppUpdateInfo.isHttpsUrl rejects, returns false without
        // starting anything.
        if (context == null || !AppUpdateInfo.isHttpsUrl(url)) {
            return false;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // Starting an activity from a non-Activity context without FLAG_ACTIVITY_NEW_TASK
            // throws, so the flag is added for application and service contexts.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return true;
        } catch (Throwable t) {
            Log.w(LOG_TAG, "Unable to open update URL", t);
            RuntimeAnomaly.report(
                    "update.url_open_failed",
                    RuntimeAnomaly.Severity.ERROR,
                    t,
                    DiagnosticEvent.builder()
                            .operation("open_update_url")
                            .route("view_intent")
                            .build()
            );
            return false;
        }
    }

    /**
     * Logs the source and returns false for every input; the policy argument is not read.
     */
    @Deprecated
    public static boolean rejectUnsignedPolicy(AppUpdateInfo policy, String source) {
        Log.w(LOG_TAG, "rejected unsigned host update policy source=" + source);
        return false;
    }

    /**
     * Returns false for every policy.
     */
    public static boolean isTrustedPolicy(AppUpdateInfo policy) {
        return false;
    }

    public static void checkNow(UpdateResultCallback callback) {
        runCheck(CheckMode.USER_INITIATED, callback);
    }

    public static void checkInBackground(UpdateResultCallback callback) {
        runCheck(CheckMode.BACKGROUND, callback);
    }

    /**
     * The fetcher is read under the lock but called outside it, so a fetcher that answers
     * synchronously can re-enter the class without waiting on the monitor. No fetcher gives
     * UNAVAILABLE, a null mode is treated as BACKGROUND, and a fetcher that throws synchronously
     * gives FAILED.
     */
    private static void runCheck(CheckMode mode, UpdateResultCallback callback) {
        PolicyFetcher handler;
        synchronized (HostUpdateManager.class) {
            handler = updateHandler;
        }
        if (handler == null) {
            notifyResult(callback, ResultCode.UNAVAILABLE, null);
            return;
        }
        try {
            handler.fetch(mode == null ? CheckMode.BACKGROUND : mode, (policy, source, error) ->
                    handleUpdateResult(callback, policy, source, error));
        } catch (Throwable t) {
            notifyResult(callback, ResultCode.FAILED, t);
        }
    }

    /**
     * Returns false before initialize has run or for a null policy. The policy is restamped with
     * its source (default "remote") and the current time, and is kept only if isConsistent holds.
     * The listener notification is posted after the lock is released.
     */
    static boolean acceptRemotePolicy(AppUpdateInfo policy, String source) {
        AppUpdateInfo accepted;
        synchronized (HostUpdateManager.class) {
            if (application == null || policy == null) {
                return false;
            }
            accepted = policy.withSource(source != null ? source : "remote", System.currentTimeMillis());
            if (!accepted.isConsistent()) {
                Log.w(LOG_TAG, "Rejected invalid remote policy source=" + accepted.source);
                return false;
            }
            activePolicy = accepted;
        }
        // In this log line, min, forceBelow and latest print versionCode, requiredBelow and
        // optionalBelow respectively.
        Log.i(LOG_TAG, "accepted source=" + accepted.source
                + " min=" + accepted.versionCode
                + " forceBelow=" + accepted.requiredBelow
                + " latest=" + accepted.optionalBelow);
        scheduleListenerNotify();
        return true;
    }

    /**
     * An error always wins and gives FAILED. A non-null policy is passed to rejectUnsignedPolicy,
     * which returns false, so that case reports FAILED with an IllegalArgumentException; only a
     * null policy with no error reports SUCCESS. The fetched policy is not stored on this path.
     */
    private static void handleUpdateResult(
            UpdateResultCallback callback,
            AppUpdateInfo policy,
            String source,
            Throwable error) {
        if (error != null) {
            notifyResult(callback, ResultCode.FAILED, error);
            return;
        }
        if (policy != null && !rejectUnsignedPolicy(policy, source)) {
            notifyResult(callback, ResultCode.FAILED,
                    new IllegalArgumentException("Remote update policy rejected"));
            return;
        }
        notifyResult(callback, ResultCode.SUCCESS, null);
    }

    /**
     * A null callback drops the result; otherwise delivery is posted so the callback runs on the
     * main thread.
     */
    private static void notifyResult(
            UpdateResultCallback callback,
            ResultCode code,
            Throwable error) {
        if (callback == null) {
            return;
        }
        mainHandler.post(() -> deliverResult(callback, code, error));
    }

    /**
     * The policy is read when the posted task runs, not when the fetch finished, so a policy
     * accepted in between is what the caller sees. Before initialization the baseline is used, so
     * UpdateResult.policy is never null.
     */
    private static void deliverResult(
            UpdateResultCallback callback,
            ResultCode code,
            Throwable error) {
        AppUpdateInfo policy;
        synchronized (HostUpdateManager.class) {
            policy = pendingPolicy != null ? pendingPolicy : activePolicy;
        }
        if (policy == null) {
            policy = AppUpdateInfo.createBaseline(VERSION_CODE, VERSION_NAME);
        }
        AppUpdateInfo.UpdateStatus status = policy.statusFor(VERSION_CODE);
        callback.onResult(new UpdateResult(code, policy, status, error));
    }

    private static void scheduleListenerNotify() {
        mainHandler.post(HostUpdateManager::notifyListeners);
    }

    /**
     * Does nothing while no policy exists. A listener that throws is logged, and the remaining
     * listeners still run.
     */
    private static void notifyListeners() {
        AppUpdateInfo policy;
        synchronized (HostUpdateManager.class) {
            policy = pendingPolicy != null ? pendingPolicy : activePolicy;
        }
        if (policy == null) {
            return;
        }
        AppUpdateInfo.UpdateStatus status = policy.statusFor(VERSION_CODE);
        for (UpdateListener listener : listeners) {
            try {
                listener.onUpdateChanged(policy, status);
            } catch (Throwable t) {
                Log.w(LOG_TAG, "Host update listener failed", t);
            }
        }
    }

    /**
     * The check and the call to initialize are not under one lock, but initialize re-checks inside
     * its own synchronized body, so racing callers initialize only once. Only a context whose
     * application context is an Application instance can trigger it.
     */
    private static void ensureInitialized(Context context) {
        synchronized (HostUpdateManager.class) {
            if (application != null) {
                return;
            }
        }
        Context appContext = context == null ? null : context.getApplicationContext();
        if (appContext instanceof Application) {
            initialize((Application) appContext);
        }
    }
}
