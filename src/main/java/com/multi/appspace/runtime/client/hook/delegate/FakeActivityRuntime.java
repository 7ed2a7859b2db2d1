/*
 * Runs guest activities inside the current process instead of through the system activity manager.
 * An eligible start is checked against system-property flags and the target package. The activity
 * is then built with Instrumentation, attached by reflection, driven through create, start and
 * resume on the main thread, and its window is added by hand. Launched activities sit in an
 * in-memory stack of ActivityRecord entries whose last element is the visible top; the finish,
 * back, reset and reuse paths pause, destroy, reorder and resume entries of that stack and pass
 * onActivityResult between them. The stack, counters, recent tokens and a bounded event log are
 * shared state guarded by the instance monitor, while lifecycle and window work is posted to the
 * main looper whenever a caller is on another thread.
 */
package com.multi.appspace.runtime.client.hook.delegate;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.multi.appspace.runtime.client.HClientImpl;
import com.multi.appspace.runtime.client.core.SpaceRuntime;
import com.multi.appspace.runtime.client.ipc.ActivityManagerClient;
import com.multi.appspace.runtime.helper.utils.ActivityUtils;
import com.multi.appspace.runtime.os.OsUtils;
import org.lsposed.hiddenapibypass.HiddenApiBypass;
import sysprop.SystemPropertyReader;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class FakeActivityRuntime {
    /**
     * Log tag shared by every message, whether written by recordEvent, logDebug or directly.
     */
    private static final String TAG = "V3FakeActivityRuntime";
    /**
     * These properties are read again on every query and never cached, so changing one takes
     * effect on the next call. A non-empty value counts as set only if it is 1, true, y, yes or
     * on, in any letter case.
     */
    private static final String PROP_ENABLED = "debug.hyper.fake_ams";
    private static final String PROP_LOG = "debug.hyper.fake_ams_log";
    private static final String PROP_OBSERVE_ONLY = "debug.hyper.fake_ams_observe_only";
    private static final String PROP_FALLBACK_ON_ERROR = "debug.hyper.fake_ams_fallback_on_error";

    /**
     * Bounds for the rolling event log and the list of recently issued tokens; once either list
     * grows past its bound, entries are dropped from the front, oldest first.
     */
    private static final int MAX_EVENTS = 24;
    private static final int MAX_RECENT_TOKENS = 64;

    /**
     * The fixed screen handed to hosted activities: 720 by 1080 px at 180 dpi, which
     * createFakeConfiguration turns into 640 by 960 dp (720 * 160 / 180 = 640, 1080 * 160 / 180 =
     * 960).
     */
    private static final int SCREEN_SHORT_PX = 720;
    private static final int SCREEN_LONG_PX = 1080;
    private static final int FAKE_DENSITY_DPI = 180;
    /**
     * Values stored in ActivityRecord.state. A record starts as "new", becomes created after
     * onCreate and resumed after onResume, moves between resumed and paused, and ends as
     * destroyed.
     */
    private static final String STATE_CREATED = "created";
    private static final String STATE_RESUMED = "resumed";
    private static final String STATE_PAUSED = "paused";
    private static final String STATE_DESTROYED = "destroyed";
    private static final FakeActivityRuntime INSTANCE = new FakeActivityRuntime();

    /**
     * Every lifecycle or window operation requested from a thread other than the main one is
     * posted through this handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Timestamped messages appended by recordEvent, capped at MAX_EVENTS and printed by dumpState.
     */
    private final ArrayList<String> events = new ArrayList<>();
    /**
     * Launched activities in launch order, with the top at the end. The list is read and changed
     * only under this object's monitor, but lifecycle calls on the records themselves run outside
     * it, on the main thread.
     */
    private final ArrayList<ActivityRecord> stack = new ArrayList<>();
    /**
     * The oldToken of each launched record, kept after the record leaves the stack so isKnownToken
     * still recognizes it until MAX_RECENT_TOKENS newer tokens push it out.
     */
    private final ArrayList<IBinder> recentTokens = new ArrayList<>();
    /**
     * Counters reported by dumpState. eligibleStarts counts calls to onStartActivity,
     * handledStarts counts those calls that returned a handled launch, localLaunches counts
     * activities fully pushed onto the stack, and localFailures counts throwables caught in
     * performLocalLaunch.
     */
    private int eligibleStarts;
    private int handledStarts;
    private int localLaunches;
    private int localFailures;
    private long lastStartUptimeMs;
    private String lastIntent = "";
    private String lastActivity = "";
    private String lastResult = "";
    private String lastCaller = "";
    /**
     * Set on the first launch attempt, before the request is made, so the hidden API exemption is
     * attempted at most once per process even if that attempt failed.
     */
    private boolean hiddenApiRequested;

    /**
     * The only instance is INSTANCE, handed out by getInstance.
     */
    private FakeActivityRuntime() {
    }

    public static FakeActivityRuntime getInstance() {
        return INSTANCE;
    }

    public boolean isEnabled() {
        return isFakeAmsEnabled();
    }

    /**
     * Accepts a start only when the feature property is on, an ActivityInfo is present and its
     * package matches the configured target; an empty target accepts every package. The intent is
     * not examined, and userId is used only in the log line.
     */
    public boolean shouldHandle(Intent intent, ActivityInfo ai, int userId) {
        if (!isFakeAmsEnabled()) return false;
        if (ai == null) return false;
        if (!isTargetActivity(ai)) {
            if (isLogEnabled()) {
                Log.i(TAG, "skip non-target activity userId=" + userId
                        + " activity=" + describeActivity(ai)
                        + " target=" + TargetConfig.getTargetPackage());
            }
            return false;
        }
        return true;
    }

    /**
     * Entry point for intercepted starts. It records the request, then either declines in
     * observe-only mode or runs a local launch. A failed launch comes back unhandled only when
     * fallback-on-error is on; otherwise it is turned into a handled result with code -1 that
     * carries the failure reason.
     */
    public LaunchResult onStartActivity(Intent intent, ActivityInfo ai, IBinder resultTo, Bundle options, String resultWho,
                                        int requestCode, int userId) {
        String activity = describeActivity(ai);
        // Only the presence of resultTo and options goes into the caller summary, not their
        // values.
        String caller = "resultTo=" + (resultTo != null)
                + " resultWho=" + nullToEmpty(resultWho)
                + " requestCode=" + requestCode
                + " options=" + (options != null);
        // Written under the monitor because this method can run off the main thread, while
        // dumpState reads the same fields.
        synchronized (this) {
            eligibleStarts++;
            lastStartUptimeMs = SystemClock.uptimeMillis();
            lastIntent = String.valueOf(intent);
            lastActivity = activity;
            lastCaller = caller;
        }
        // Observe-only defaults to true when its property is unset, except under the probe host,
        // so by default an eligible start is only logged and returned as not handled.
        if (isObserveOnly()) {
            recordEvent("observe_only fallback activity=" + activity + " userId=" + userId);
            if (isLogEnabled()) {
                Log.i(TAG, "startActivity observe_only fallback intent=" + intent + " caller=" + caller);
            }
            return LaunchResult.failure("observe_only fallback");
        }
        // Off the main thread this returns success as soon as the launch is posted, so a later
        // failure of the posted launch never reaches this branch.
        LaunchResult result = startLocalLaunch(intent, ai, resultTo, resultWho, requestCode, userId, "startActivity");
        if (result.handled) {
            synchronized (this) {
                handledStarts++;
            }
            return result;
        }
        // Fallback-on-error defaults to true, so by default the unhandled failure result is passed
        // up unchanged.
        if (isFallbackOnError()) {
            return result;
        }
        return LaunchResult.success(-1, result.reason);
    }

    /**
     * Tokens that are not in the stack get fallbackResult back untouched. For a known token the
     * finish runs inline on the main thread or is posted from other threads. TRUE is returned in
     * both cases, so a posted finish is reported as done before it has run.
     */
    public Object onFinishActivity(IBinder token, String reason, Object fallbackResult) {
        if (findRecordByToken(token) == null) return fallbackResult;
        final IBinder targetToken = token;
        final String finishReason = reason;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    finishRecord(targetToken, finishReason);
                }
            });
        } else {
            finishRecord(targetToken, finishReason);
        }
        return Boolean.TRUE;
    }

    /**
     * Empties the whole stack. From a non-main thread only a "posted" message comes back, not the
     * count of destroyed records.
     */
    public String requestReset(String reason) {
        final String resetReason = reason;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    resetStack(resetReason);
                }
            });
            return "fake_ams_reset posted reason=" + reason;
        }
        return resetStack(reason);
    }

    /**
     * Finishes the top record without sending any key events. The empty-stack check runs on the
     * caller's thread; if the stack empties before a posted task runs, finishTop produces a skip
     * message that nobody reads.
     */
    public BackResult finishFromCommand(String reason) {
        if (!isFakeAmsEnabled()) {
            return BackResult.unhandled("fake_ams_finish skipped disabled source=" + reason);
        }
        if (!hasRecords()) {
            return BackResult.unhandled("fake_ams_finish skipped empty stack source=" + reason);
        }
        final String finishReason = reason;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    finishTop("guest-command:" + finishReason);
                }
            });
            return BackResult.handled("fake_ams_finish posted source=" + reason);
        }
        return BackResult.handled(finishTop("guest-command:" + reason));
    }

    /**
     * Returns null when the feature is off, the stack is empty, or the top record or its activity
     * is destroyed or finishing, so callers only ever get a live top activity.
     */
    public Activity getTopActivity() {
        if (!isFakeAmsEnabled()) return null;
        ActivityRecord record = getTopRecord();
        if (record == null || STATE_DESTROYED.equals(record.state)) return null;
        Activity activity = record.activity;
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return null;
        return activity;
    }

    /**
     * Compares object identity with the current top and does not check the feature flag.
     */
    public synchronized boolean isTopActivity(Activity activity) {
        ActivityRecord record = peekTopRecord();
        return activity != null && record != null && record.activity == activity;
    }

    /**
     * True both for oldTokens still in the stack and for those kept in recentTokens, so a token
     * from an activity that has already finished is still recognized for a while.
     */
    public boolean isKnownToken(IBinder token) {
        synchronized (FakeActivityRuntime.this) {
            return findRecordByBinder(token) != null || isRecentToken(token);
        }
    }

    /**
     * The decor comes from the live top activity only; a failure to read the window is logged and
     * turned into null.
     */
    public View getTopDecor() {
        Activity activity = getTopActivity();
        if (activity == null) return null;
        try {
            Window window = activity.getWindow();
            return window != null ? window.getDecorView() : null;
        } catch (Throwable t) {
            recordEvent("getTopDecor failed " + t.getClass().getSimpleName() + ":" + t.getMessage());
            return null;
        }
    }

    /**
     * Launch path for debug commands. A non-blank package or activity argument is saved to
     * TargetConfig first, which changes which starts shouldHandle accepts afterwards. If the
     * router reports the launch handled, its message is returned and no local launch happens.
     * Otherwise the package must match the bound one, and the launch runs synchronously, blocking
     * a non-main caller for up to 10 seconds.
     */
    public String launchFromCommand(Context context, String targetPackage, String targetActivity, boolean clearTop) {
        if (!isFakeAmsEnabled()) return "fake_ams_launch skipped: disabled";
        if (isObserveOnly()) return "fake_ams_launch skipped: observe_only";
        String debugPkg = trimOrEmpty(targetPackage);
        // A blank package argument falls back to the target already configured for this context.
        String resolvedPkg = TextUtils.isEmpty(debugPkg) ? TargetConfig.getTargetPackage(context) : debugPkg;
        if (!TextUtils.isEmpty(resolvedPkg)) {
            TargetConfig.setTargetPackage(context, resolvedPkg);
        }
        String debugActivity = trimOrEmpty(targetActivity);
        if (!TextUtils.isEmpty(debugActivity)) {
            TargetConfig.setTargetActivity(context, debugActivity);
        }
        // The untrimmed activity argument is passed on because buildLaunchIntent trims it again; a
        // null intent means no package or no launch intent could be found.
        Intent launchIntent = buildLaunchIntent(resolvedPkg, targetActivity);
        if (launchIntent == null) {
            return "fake_ams_launch failed: no launch intent package=" + resolvedPkg;
        }
        int userId = OsUtils.myUserId();
        // A null ActivityInfo means nothing matched the intent for the current user.
        ActivityInfo ai = SpaceRuntime.get().resolveActivityInfo(launchIntent, userId);
        if (ai == null) {
            return "fake_ams_launch failed: resolveActivityInfo null intent=" + launchIntent;
        }
        FakeAmsRouter.DispatchResult dispatch = FakeAmsRouter.launch(context, resolvedPkg, targetActivity, clearTop, ai, userId);
        if (dispatch.handled) {
            recordEvent(dispatch.message);
            return dispatch.message;
        }
        // Checked here as well as in performLocalLaunch so that a conflict produces a "blocked"
        // message. Without this check it would come back as a handled result with code -1, and the
        // record-owner step below would run for it.
        String blocked = checkPackageConflict(ai.packageName);
        if (!TextUtils.isEmpty(blocked)) {
            recordEvent(blocked);
            return "fake_ams_launch blocked: " + blocked;
        }
        // Only a handled launch is recorded with the router as the local owner of the component.
        LaunchResult result = launchSync(launchIntent, ai, userId, clearTop);
        if (result.handled) {
            FakeAmsRouter.recordLocalOwner(ai);
        }
        return "fake_ams_launch handled=" + result.handled + " resultCode=" + result.resultCode + " reason=" + result.reason;
    }

    /**
     * Back by command finishes the top record directly. dispatchBackKey instead lets the activity
     * consume a BACK key first.
     */
    public BackResult dispatchBackCommand(String source) {
        if (!isFakeAmsEnabled()) {
            return BackResult.unhandled("fake_ams_back skipped disabled");
        }
        if (!hasRecords()) {
            return BackResult.unhandled("fake_ams_back skipped empty stack");
        }
        final String backSource = source;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    finishTop("back:" + backSource);
                }
            });
            return BackResult.handled("fake_ams_back posted source=" + source);
        }
        return BackResult.handled(finishTop("back:" + source));
    }

    /**
     * Sends a real BACK key pair to the top activity; the record is finished only if nothing
     * consumes it or the activity finishes itself.
     */
    public BackResult dispatchBackKey(String source) {
        if (!isFakeAmsEnabled()) {
            return BackResult.unhandled("fake_ams_back dispatch skipped disabled");
        }
        if (!hasRecords()) {
            return BackResult.unhandled("fake_ams_back dispatch skipped empty stack");
        }
        final String backSource = source;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    dispatchBackInternal(backSource);
                }
            });
            return BackResult.handled("fake_ams_back dispatch posted source=" + source);
        }
        return dispatchBackInternal(source);
    }

    /**
     * Builds the summary under the monitor. A window that cannot be read shows up as decor=null
     * instead of failing the call.
     */
    public synchronized String describeTop() {
        ActivityRecord record = peekTopRecord();
        if (record == null) return "fakeTop=null";
        View decor = null;
        try {
            Window window = record.activity.getWindow();
            decor = window != null ? window.getDecorView() : null;
        } catch (Throwable ignored) {
        }
        return "fakeTop=" + describeActivity(record.info)
                + " state=" + record.state
                + " finishing=" + record.activity.isFinishing()
                + " destroyed=" + record.activity.isDestroyed()
                + " decor=" + (decor != null ? decor.getWidth() + "x" + decor.getHeight() : "null");
    }

    /**
     * One line holding the flags, router owner, counters, the stack from bottom to top with each
     * state, the last-request fields and the event log joined by " | ". It is always logged,
     * whatever the log flag says.
     */
    public synchronized String dumpState() {
        StringBuilder sb = new StringBuilder();
        sb.append("fake_ams enabled=").append(isFakeAmsEnabled());
        sb.append(" log=").append(isLogEnabled());
        sb.append(" observeOnly=").append(isObserveOnly());
        sb.append(" fallbackOnError=").append(isFallbackOnError());
        sb.append(" ").append(FakeAmsRouter.describeOwner());
        sb.append(" target=").append(TargetConfig.getTargetPackage());
        sb.append(" eligibleStarts=").append(eligibleStarts);
        sb.append(" handledStarts=").append(handledStarts);
        sb.append(" localLaunches=").append(localLaunches);
        sb.append(" localFailures=").append(localFailures);
        sb.append(" stackSize=").append(stack.size());
        sb.append(" stack=").append(describeStack());
        sb.append(" lastStartUptimeMs=").append(lastStartUptimeMs);
        sb.append(" lastActivity=").append(lastActivity);
        sb.append(" lastIntent=").append(lastIntent);
        sb.append(" lastCaller=").append(lastCaller);
        sb.append(" lastResult=").append(lastResult);
        if (!events.isEmpty()) {
            sb.append(" events=");
            for (int i = 0; i < events.size(); i++) {
                if (i > 0) sb.append(" | ");
                sb.append(events.get(i));
            }
        }
        String text = sb.toString();
        Log.i(TAG, text);
        return text;
    }

    /**
     * On the main thread the launch runs at once and its real result is returned. From any other
     * thread the launch is posted and success(0) is returned immediately; the outcome of the
     * posted launch shows up only in the event log and the counters.
     */
    private LaunchResult startLocalLaunch(Intent sourceIntent, ActivityInfo ai, IBinder resultTo, String resultWho,
                                          int requestCode, int userId, String source) {
        final String launchSource = source;
        // Copied before posting so the posted launch works on its own Intent; setComponent and
        // setExtrasClassLoader in performLocalLaunch then never touch the caller's object.
        final Intent launchIntent = new Intent(sourceIntent);
        final ActivityInfo launchInfo = ai;
        final IBinder launchResultTo = resultTo;
        final String launchResultWho = resultWho;
        final int launchRequestCode = requestCode;
        final int launchUserId = userId;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    performLocalLaunch(launchIntent, launchInfo, launchResultTo, launchResultWho, launchRequestCode, launchUserId, launchSource + ":async");
                }
            });
            String message = "local launch posted activity=" + describeActivity(launchInfo);
            recordEvent(message);
            return LaunchResult.success(0, message);
        }
        // The main-thread path copies the source again, so the copy made for posting is never used
        // here.
        return performLocalLaunch(new Intent(sourceIntent), launchInfo, launchResultTo, launchResultWho, launchRequestCode, launchUserId, launchSource);
    }

    /**
     * Runs an optional full-stack reset and then the launch on the main thread, and returns the
     * launch result. Called on the main thread it works inline. Called from another thread it
     * posts the work and blocks on a latch, so the caller gets a real result rather than a
     * "posted" message.
     */
    private LaunchResult launchSync(Intent sourceIntent, ActivityInfo ai, int userId, boolean clearTop) {
        final Intent launchIntent = sourceIntent;
        final ActivityInfo launchInfo = ai;
        final int launchUserId = userId;
        final boolean launchClearTop = clearTop;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (launchClearTop) {
                resetStack("launch-clear");
            }
            return performLocalLaunch(new Intent(launchIntent), launchInfo, null, null, 0, launchUserId, "broadcast");
        }
        // The single-slot array carries the result out of the Runnable, and the latch makes the
        // slot's write visible to the waiting thread.
        final CountDownLatch latch = new CountDownLatch(1);
        final LaunchResult[] holder = new LaunchResult[1];
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (launchClearTop) {
                        resetStack("launch-clear");
                    }
                    holder[0] = performLocalLaunch(new Intent(launchIntent), launchInfo, null, null, 0, launchUserId, "broadcast:sync");
                } finally {
                    // Counting down in finally releases the waiter even when the launch throws;
                    // the waiter then finds a null slot and reports failure.
                    latch.countDown();
                }
            }
        });
        try {
            // After a timeout the posted task may still run later and push an activity the caller
            // was told had failed.
            if (!latch.await(10L, TimeUnit.SECONDS)) {
                String message = "local launch timed out activity=" + describeActivity(launchInfo);
                recordEvent(message);
                return LaunchResult.failure(message);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt status that await cleared, so code further up can still see
            // it.
            Thread.currentThread().interrupt();
            String message = "local launch interrupted activity=" + describeActivity(launchInfo);
            recordEvent(message);
            return LaunchResult.failure(message);
        }
        return holder[0] != null ? holder[0] : LaunchResult.failure("local launch failed without result activity=" + describeActivity(launchInfo));
    }

    /**
     * Must run on the main thread. The steps are: conflict check, one-time process setup,
     * component and class loader on the intent, reuse of an existing record by launch rules, then
     * a new instance. The new instance gets tokens, the old top is paused, ActivityManagerClient
     * is told, and the activity is attached, created, started, resumed and shown. The record is
     * pushed only at the end, so getTopRecord still returns the previous top during pauseTop, and
     * a launch that fails never appears in the stack.
     */
    private LaunchResult performLocalLaunch(Intent sourceIntent, ActivityInfo ai, IBinder resultTo, String resultWho,
                                            int requestCode, int userId, String source) {
        ActivityRecord record = null;
        try {
            String conflict = checkPackageConflict(ai.packageName);
            if (!TextUtils.isEmpty(conflict)) {
                recordEvent(conflict);
                // A conflict is returned as handled with code -1, so onStartActivity counts it in
                // handledStarts and does not fall back, even with fallback-on-error on.
                return LaunchResult.success(-1, conflict);
            }
            requestHiddenApiExemption();
            ProcessBootstrap.install();
            // Initializes and binds the process before the class loader, Instrumentation and
            // application are requested below.
            prepareProcess(sourceIntent, ai, userId);
            ComponentName component = new ComponentName(ai.packageName, ai.name);
            sourceIntent.setComponent(component);
            ClassLoader classLoader = HClientImpl.get().getClassLoader(ai.applicationInfo);
            // Lets parcelable extras from the guest package be unpacked with the guest's own
            // classes.
            sourceIntent.setExtrasClassLoader(classLoader);
            // A non-null result means an existing record was reused or moved and no new activity
            // is created.
            LaunchResult reused = tryReuseRecord(sourceIntent, ai, source);
            if (reused != null) {
                return reused;
            }
            Instrumentation instrumentation = InstrumentationHolder.getInstrumentation();
            Activity activity = instrumentation.newActivity(classLoader, component.getClassName(), sourceIntent);
            // Three fresh local Binders. oldToken is the identity used for lookups, finishing,
            // results and ActivityManagerClient; all three also fill the IBinder parameters of
            // attach in order.
            IBinder oldToken = new Binder();
            IBinder token = new Binder();
            IBinder shareToken = new Binder();
            record = new ActivityRecord(oldToken, token, shareToken, sourceIntent, ai, activity, resultTo, resultWho, requestCode, userId);
            // Remembered before any later step can fail, so isKnownToken also recognizes tokens of
            // launches that failed partway.
            rememberToken(oldToken);
            // The current top is paused before the new activity is created, matching the usual
            // order in which the old activity pauses first.
            pauseTop(instrumentation, source);
            ActivityManagerClient.getInstance().onActivityCreated2(component, null, oldToken, ai, sourceIntent, ActivityUtils.getTaskAffinity(ai), 0, ai.launchMode, ai.flags);
            // The activity gets a package context with the fake configuration, and the context's
            // outer context is set to the activity before attach.
            Context activityContext = createDisplayContext(ai.packageName);
            setOuterContext(activityContext, activity);
            attachActivity(activity, activityContext, instrumentation, record);
            // A null saved-state bundle means every launch is a fresh create, with no restored
            // instance state.
            instrumentation.callActivityOnCreate(activity, null);
            record.state = STATE_CREATED;
            instrumentation.callActivityOnStart(activity);
            instrumentation.callActivityOnResume(activity);
            record.state = STATE_RESUMED;
            // The window is added only after onResume, once the activity has built its content
            // view.
            showActivityWindow(activity);
            InputProbe.onActivityTargeted(activity, "fake-ams-local-launch");
            // The record is pushed and the counters updated together under the monitor, so
            // dumpState never shows the new top without its counters.
            synchronized (FakeActivityRuntime.this) {
                stack.add(record);
                localLaunches++;
                lastActivity = describeActivity(ai);
                lastIntent = String.valueOf(sourceIntent);
                lastResult = "local launch ok source=" + source;
            }
            recordEvent("local launch ok source=" + source + " activity=" + describeActivity(ai));
            return LaunchResult.success(0, "local launch ok");
        } catch (Throwable t) {
            synchronized (this) {
                localFailures++;
            }
            if (record != null) {
                destroyQuietly(record, "launch-failed");
                resumeTop("launch-failed");
            }
            String message = "local launch failed activity=" + describeActivity(ai)
                    + " error=" + t.getClass().getSimpleName() + ":" + t.getMessage();
            recordEvent(message);
            Log.e(TAG, message, t);
            return LaunchResult.failure(message);
        }
    }

    /**
     * Lazily prepares the guest process: initProcess2 runs while the client has no token, and
     * bindApplicationForActivity runs while nothing is bound. Once both are done, later launches
     * skip these steps.
     */
    private void prepareProcess(Intent sourceIntent, ActivityInfo ai, int userId) throws Throwable {
        HClientImpl client = HClientImpl.get();
        if (client.getToken() == null) {
            int vpid = ActivityManagerClient.getInstance().initProcess2(ai.processName, ai.packageName, userId);
            recordEvent("initProcess package=" + ai.packageName + " process=" + ai.processName + " vpid=" + vpid);
        }
        if (!client.isBound()) {
            client.bindApplicationForActivity(ai.packageName, ai.processName, sourceIntent);
            recordEvent("bindApplication package=" + ai.packageName + " process=" + ai.processName);
        }
    }

    /**
     * Activity.attach is hidden, so the first declared method named attach is found by reflection
     * and its arguments are filled by type, whatever its parameter list is on the running
     * platform.
     */
    private void attachActivity(Activity childActivity, Context laContext, Instrumentation instrumentation, ActivityRecord record)
            throws Throwable {
        Method m = findMethod(Activity.class, "attach");
        Object[] args = buildAttachArgs(m.getParameterTypes(), laContext, instrumentation, record);
        m.invoke(childActivity, args);
    }

    /**
     * Fills each argument purely by its parameter type, in declaration order. Application and
     * Activity are tested before the broader Context test because both are Contexts. IBinder
     * parameters take oldToken, token and then shareToken for the third and any later ones. Every
     * int receives ident, which is 0. The first String is null and each later String is
     * "fake-ams". Types not listed get null.
     */
    private Object[] buildAttachArgs(Class<?>[] paramTypes, Context laContext, Instrumentation instrumentation, ActivityRecord record)
            throws Throwable {
        Object[] args = new Object[paramTypes.length];
        int binderIndex = 0;
        boolean doneString = false;
        for (int i = 0; i < paramTypes.length; i++) {
            Class<?> type = paramTypes[i];
            String typeName = type.getName();
            if (Application.class.isAssignableFrom(type)) {
                args[i] = HClientImpl.get().getCurrentApplication();
            } else if (Activity.class.isAssignableFrom(type)) {
                // No parent activity is passed.
                args[i] = null;
            } else if (Context.class.isAssignableFrom(type)) {
                args[i] = laContext;
            } else if ("android.app.ActivityThread".equals(typeName)) {
                // ActivityThread is a hidden class, so it is matched by name rather than with
                // isAssignableFrom.
                args[i] = SpaceRuntime.mainThread();
            } else if (Instrumentation.class.isAssignableFrom(type)) {
                args[i] = instrumentation;
            } else if (IBinder.class.isAssignableFrom(type)) {
                args[i] = binderIndex == 0 ? record.oldToken : (binderIndex == 1 ? record.token : record.shareToken);
                binderIndex++;
            } else if (type == Integer.TYPE) {
                args[i] = record.ident;
            } else if (Intent.class.isAssignableFrom(type)) {
                args[i] = record.intent;
            } else if (ActivityInfo.class.isAssignableFrom(type)) {
                args[i] = record.info;
            } else if (String.class.equals(type)) {
                // 第一个 String 参数留空，其后的填 "fake-ams"
                args[i] = doneString ? "fake-ams" : null;
                doneString = true;
            } else if (CharSequence.class.isAssignableFrom(type)) {
                // Any CharSequence parameter receives the activity's label, loaded through the
                // attach context's PackageManager.
                args[i] = record.info.loadLabel(laContext.getPackageManager());
            } else if (Configuration.class.isAssignableFrom(type)) {
                // Each Configuration parameter receives its own new fake configuration built from
                // the attach context.
                args[i] = createFakeConfiguration(laContext);
            } else {
                args[i] = null;
            }
        }
        return args;
    }

    /**
     * An empty string means the launch may go ahead; any other value is the reason to refuse it. A
     * conflict exists only when an application is already bound in this process under a different,
     * non-empty package. An empty target and an unbound client never conflict.
     */
    private String checkPackageConflict(String targetPackage) {
        if (TextUtils.isEmpty(targetPackage)) {
            return "";
        }
        HClientImpl client = HClientImpl.get();
        if (!client.isBound()) {
            return "";
        }
        String boundPackage = client.getCurrentPackage();
        if (!TextUtils.isEmpty(boundPackage) && !targetPackage.equals(boundPackage)) {
            return "cross package hot-switch requires cold restart host process"
                    + " boundPackage=" + boundPackage
                    + " targetPackage=" + targetPackage
                    + " pid=" + android.os.Process.myPid();
        }
        return "";
    }

    /**
     * Tears a record down in lifecycle order: onPause if it is resumed, window removal, then
     * onStop and onDestroy unless it is already destroyed, then mFinished and the
     * ActivityManagerClient notice. A paused record skips onPause. An onStop failure is ignored so
     * onDestroy still runs. The record is not removed from the stack here; each caller does that.
     */
    private void destroyRecord(ActivityRecord record, String reason) throws Throwable {
        Activity a = record.activity;
        Instrumentation instrumentation = InstrumentationHolder.getInstrumentation();
        if (STATE_RESUMED.equals(record.state)) {
            instrumentation.callActivityOnPause(a);
        }
        removeWindow(a);
        if (!STATE_DESTROYED.equals(record.state)) {
            try {
                instrumentation.callActivityOnStop(a);
            } catch (Throwable ignored) {
            }
            instrumentation.callActivityOnDestroy(a);
            record.state = STATE_DESTROYED;
        }
        // Setting mFinished makes isFinishing report true afterwards, so getTopActivity and
        // similar checks treat the activity as gone.
        setField(a, "mFinished", Boolean.TRUE);
        ActivityManagerClient.getInstance().onActivityDestroyed2(record.oldToken);
        recordEvent("destroy record reason=" + reason + " activity=" + describeActivity(record.info));
    }

    /**
     * Removes the decor read from the hidden mDecor field, but only while it is still attached to
     * a parent, then clears mWindowAdded so a later showActivityWindow would add it again. Errors
     * are logged and swallowed so the destroy carries on.
     */
    private void removeWindow(Activity activity) {
        try {
            View decor = (View) readField(activity, "mDecor");
            if (decor != null && decor.getParent() != null) {
                activity.getWindowManager().removeViewImmediate(decor);
            }
            setField(activity, "mWindowAdded", Boolean.FALSE);
        } catch (Throwable t) {
            recordEvent("remove window failed " + t.getClass().getSimpleName() + ":" + t.getMessage());
        }
    }

    /**
     * Null and duplicate tokens are ignored. With 64 tokens kept, adding a 65th drops the oldest.
     */
    private synchronized void rememberToken(IBinder token) {
        if (token == null || isRecentToken(token)) return;
        recentTokens.add(token);
        while (recentTokens.size() > MAX_RECENT_TOKENS) {
            recentTokens.remove(0);
        }
    }

    /**
     * Exempts the listed class-descriptor prefixes from hidden API restrictions so that the
     * reflective access to framework fields and methods in this class can go through. The flag is
     * claimed under the monitor before the attempt, so concurrent first launches make at most one
     * request.
     */
    private void requestHiddenApiExemption() {
        synchronized (this) {
            if (hiddenApiRequested) {
                return;
            }
            hiddenApiRequested = true;
        }
        try {
            HiddenApiBypass.addHiddenApiExemptions("Landroid/", "Lcom/android/", "Ljava/lang/", "Ldalvik/system/", "Llibcore/io/");
            recordEvent("hidden api exemption requested");
        } catch (Throwable t) {
            recordEvent("hidden api exemption failed " + t.getClass().getSimpleName() + ":" + t.getMessage());
        }
    }

    /**
     * Finishes whatever record is on top when this runs on the main thread, which may differ from
     * the top seen when the request was posted.
     */
    private String finishTop(String reason) {
        ActivityRecord top = getTopRecord();
        if (top == null) return "fake_ams_finish skipped empty stack reason=" + reason;
        return finishRecord(top.oldToken, reason);
    }

    /**
     * The result is read before the destroy, and the record leaves the stack before resumeTop
     * runs, so that resumeTop's getTopRecord returns the record below it. If any step throws, the
     * record may stay in the stack and nothing is resumed; the error text is returned as the
     * message.
     */
    private String finishRecord(IBinder token, String reason) {
        ActivityRecord record = findRecordByToken(token);
        if (record == null) return "fake_ams_finish skipped unknown token reason=" + reason;
        long startUptime = SystemClock.uptimeMillis();
        try {
            logDebug("finishRecord begin reason=" + reason + " activity=" + describeActivity(record.info));
            ActivityResult result = readResult(record);
            logDebug("finishRecord after readResult reason=" + reason + " costMs=" + (SystemClock.uptimeMillis() - startUptime));
            destroyRecord(record, reason);
            logDebug("finishRecord after destroy reason=" + reason + " costMs=" + (SystemClock.uptimeMillis() - startUptime));
            synchronized (this) {
                stack.remove(record);
            }
            deliverResult(record, result, reason);
            logDebug("finishRecord after deliverResult reason=" + reason + " costMs=" + (SystemClock.uptimeMillis() - startUptime));
            resumeTop(reason);
            logDebug("finishRecord after resumeTop reason=" + reason + " costMs=" + (SystemClock.uptimeMillis() - startUptime));
            String message = "fake_ams_finish ok reason=" + reason + " activity=" + describeActivity(record.info);
            recordEvent(message);
            return message;
        } catch (Throwable t) {
            String message = "fake_ams_finish failed reason=" + reason
                    + " activity=" + describeActivity(record.info)
                    + " error=" + t.getClass().getSimpleName() + ":" + t.getMessage();
            recordEvent(message);
            Log.e(TAG, message, t);
            return message;
        }
    }

    /**
     * Destroys records from the top down until the stack is empty. A record whose destroy throws
     * is still removed and counted, so the loop always ends; a stack of three records gives
     * count=3 even if one destroy failed. The new top is not resumed in between.
     */
    private String resetStack(String reason) {
        int count = 0;
        while (true) {
            ActivityRecord top = getTopRecord();
            if (top == null) break;
            try {
                destroyRecord(top, "reset:" + reason);
            } catch (Throwable t) {
                recordEvent("reset destroy failed " + describeActivity(top.info)
                        + " " + t.getClass().getSimpleName() + ":" + t.getMessage());
            }
            synchronized (this) {
                stack.remove(top);
                count++;
            }
        }
        String message = "fake_ams_reset ok reason=" + reason + " count=" + count;
        recordEvent(message);
        return message;
    }

    /**
     * Brings back the record now on top. onResume is called only if that record is paused; the
     * window is then shown and input targeted in every case. The method does nothing when the
     * stack is empty or the top is destroyed, and errors are logged and swallowed.
     */
    private void resumeTop(String reason) {
        ActivityRecord top = getTopRecord();
        if (top == null || STATE_DESTROYED.equals(top.state)) return;
        long startUptime = SystemClock.uptimeMillis();
        try {
            Instrumentation instrumentation = InstrumentationHolder.getInstrumentation();
            if (STATE_PAUSED.equals(top.state)) {
                logDebug("resumeTop begin callOnResume reason=" + reason + " activity=" + describeActivity(top.info));
                instrumentation.callActivityOnResume(top.activity);
                top.state = STATE_RESUMED;
                logDebug("resumeTop after callOnResume reason=" + reason + " costMs=" + (SystemClock.uptimeMillis() - startUptime));
            }
            showActivityWindow(top.activity);
            logDebug("resumeTop after showWindow reason=" + reason + " costMs=" + (SystemClock.uptimeMillis() - startUptime));
            InputProbe.onActivityTargeted(top.activity, "fake-ams-finish-resume");
            logDebug("resumeTop after selectInputTarget reason=" + reason + " costMs=" + (SystemClock.uptimeMillis() - startUptime));
            recordEvent("resume previous reason=" + reason + " activity=" + describeActivity(top.info));
        } catch (Throwable t) {
            recordEvent("resume previous failed " + t.getClass().getSimpleName() + ":" + t.getMessage());
        }
    }

    /**
     * Applies launch-mode and flag rules to the newest record for the same component. A null
     * return means a new instance should be created. The rules are checked in this order:
     * REORDER_TO_FRONT, CLEAR_TOP, singleTask mode, then single-top. Example: with the stack A, B,
     * C, a standard B started with CLEAR_TOP destroys C, then B, and returns null, so a new B is
     * pushed on A. NEW_TASK is only logged, since everything lives in one stack.
     */
    private LaunchResult tryReuseRecord(Intent sourceIntent, ActivityInfo ai, String source) {
        int flags = sourceIntent.getFlags();
        boolean singleTop = isSingleTopLaunch(ai, flags);
        if ((flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
            recordEvent("launch flag NEW_TASK handled in fake single task source=" + source
                    + " activity=" + describeActivity(ai));
        }
        ActivityRecord existing = findRecordFor(ai);
        if (existing == null) {
            return null;
        }
        // The record is moved to the front without onNewIntent, even if clear-top flags are also
        // set.
        if ((flags & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
            String message = reorderToFront(existing, sourceIntent, "REORDER_TO_FRONT:" + source, false);
            return LaunchResult.success(0, message);
        }
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            clearAbove(existing, "CLEAR_TOP:" + source);
            // A single-top or singleTask record keeps its instance and receives the intent through
            // onNewIntent after the records above it are cleared.
            if (singleTop || ai.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
                String message = reuseWithNewIntent(existing, sourceIntent, "CLEAR_TOP:onNewIntent:" + source);
                return LaunchResult.success(0, message);
            }
            destroyExisting(existing, "CLEAR_TOP:recreate:" + source);
            return null;
        }
        // singleTask clears the records above the existing one even without CLEAR_TOP.
        if (ai.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
            clearAbove(existing, "singleTask:" + source);
            String message = reuseWithNewIntent(existing, sourceIntent, "singleTask:onNewIntent:" + source);
            return LaunchResult.success(0, message);
        }
        // Single-top reuse applies only when the existing record is already the top; otherwise a
        // second instance is created.
        if (singleTop) {
            ActivityRecord top = getTopRecord();
            if (top == existing) {
                String message = reuseWithNewIntent(existing, sourceIntent, "singleTop:onNewIntent:" + source);
                return LaunchResult.success(0, message);
            }
        }
        return null;
    }

    /**
     * Single-top comes either from the manifest launch mode or from the intent flag.
     */
    private boolean isSingleTopLaunch(ActivityInfo ai, int flags) {
        return ai.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                || (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
    }

    /**
     * Reuses the record in place, with onNewIntent, and does not move it in the stack.
     */
    private String reuseWithNewIntent(ActivityRecord record, Intent sourceIntent, String reason) {
        return resumeExisting(record, reason, true, sourceIntent);
    }

    /**
     * A record that is already on top is simply resumed, or given the new intent when
     * callNewIntent is set. Otherwise the resumed top is paused, the record is moved to the end of
     * the stack and then resumed. The old top's window stays added beneath it.
     */
    private String reorderToFront(ActivityRecord record, Intent sourceIntent, String reason, boolean callNewIntent) {
        ActivityRecord top = getTopRecord();
        if (top == record) {
            return callNewIntent ? reuseWithNewIntent(record, sourceIntent, reason)
                    : resumeExisting(record, reason, false, sourceIntent);
        }
        if (top != null && STATE_RESUMED.equals(top.state)) {
            try {
                InstrumentationHolder.getInstrumentation().callActivityOnPause(top.activity);
                top.state = STATE_PAUSED;
                recordEvent("pause top for reorder reason=" + reason + " activity=" + describeActivity(top.info));
            } catch (Throwable t) {
                recordEvent("pause top for reorder failed " + t.getClass().getSimpleName() + ":" + t.getMessage());
            }
        }
        synchronized (this) {
            stack.remove(record);
            stack.add(record);
        }
        return resumeExisting(record, reason, callNewIntent, sourceIntent);
    }

    /**
     * The record's intent is replaced by a copy that uses the activity's class loader, onNewIntent
     * is called if requested, the activity is resumed if paused, and its window is shown. Errors
     * are logged and returned as the message, and callers wrap that message in a success result
     * either way.
     */
    private String resumeExisting(ActivityRecord record, String reason, boolean callNewIntent, Intent sourceIntent) {
        try {
            Intent newIntent = new Intent(sourceIntent);
            ClassLoader classLoader = record.activity.getClassLoader();
            newIntent.setExtrasClassLoader(classLoader);
            record.intent = newIntent;
            if (callNewIntent) {
                InstrumentationHolder.getInstrumentation().callActivityOnNewIntent(record.activity, newIntent);
            }
            if (STATE_PAUSED.equals(record.state)) {
                InstrumentationHolder.getInstrumentation().callActivityOnResume(record.activity);
                record.state = STATE_RESUMED;
            }
            showActivityWindow(record.activity);
            InputProbe.onActivityTargeted(record.activity, "fake-ams-reuse");
            String message = "reuse activity reason=" + reason + " activity=" + describeActivity(record.info)
                    + " onNewIntent=" + callNewIntent;
            recordEvent(message);
            return message;
        } catch (Throwable t) {
            String message = "reuse activity failed reason=" + reason
                    + " activity=" + describeActivity(record.info)
                    + " error=" + t.getClass().getSimpleName() + ":" + t.getMessage();
            recordEvent(message);
            Log.e(TAG, message, t);
            return message;
        }
    }

    /**
     * The record is removed from the stack even when its destroy throws, so a broken record cannot
     * block the new launch that follows.
     */
    private void destroyExisting(ActivityRecord record, String reason) {
        try {
            destroyRecord(record, reason);
        } catch (Throwable t) {
            recordEvent("destroy existing failed " + describeActivity(record.info)
                    + " " + t.getClass().getSimpleName() + ":" + t.getMessage());
        }
        synchronized (this) {
            stack.remove(record);
        }
    }

    /**
     * Destroys records from the top down until the target is the top. Records whose destroy throws
     * are still removed, so each pass of the loop shrinks the stack.
     */
    private void clearAbove(ActivityRecord target, String reason) {
        while (true) {
            ActivityRecord top = getTopRecord();
            if (top == null || top == target) return;
            try {
                destroyRecord(top, reason);
            } catch (Throwable t) {
                recordEvent("clear above failed " + describeActivity(top.info)
                        + " " + t.getClass().getSimpleName() + ":" + t.getMessage());
            }
            synchronized (this) {
                stack.remove(top);
            }
        }
    }

    /**
     * Used when a launch fails: the record was never pushed, so only its lifecycle and window are
     * cleaned up here.
     */
    private void destroyQuietly(ActivityRecord record, String reason) {
        try {
            destroyRecord(record, reason);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Only a resumed top is paused. A pause error is logged and the record keeps its resumed
     * state.
     */
    private void pauseTop(Instrumentation instrumentation, String source) {
        ActivityRecord top = getTopRecord();
        if (top == null || !STATE_RESUMED.equals(top.state)) return;
        try {
            instrumentation.callActivityOnPause(top.activity);
            top.state = STATE_PAUSED;
            recordEvent("pause top source=" + source + " activity=" + describeActivity(top.info));
        } catch (Throwable t) {
            recordEvent("pause top failed " + t.getClass().getSimpleName() + ":" + t.getMessage());
        }
    }

    /**
     * Locking wrapper around peekTopRecord for callers that do not already hold the monitor.
     */
    private ActivityRecord getTopRecord() {
        synchronized (this) {
            return peekTopRecord();
        }
    }

    /**
     * The caller must hold the monitor; this does no locking of its own.
     */
    private ActivityRecord peekTopRecord() {
        if (stack.isEmpty()) return null;
        return stack.get(stack.size() - 1);
    }

    private boolean hasRecords() {
        synchronized (this) {
            return !stack.isEmpty();
        }
    }

    /**
     * Searches from the top so that, when the same component appears more than once, the newest
     * record wins.
     */
    private ActivityRecord findRecordFor(ActivityInfo ai) {
        synchronized (this) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                ActivityRecord record = stack.get(i);
                if (matchesRecord(record, ai)) return record;
            }
        }
        return null;
    }

    private ActivityRecord findRecordByToken(IBinder token) {
        synchronized (this) {
            return findRecordByBinder(token);
        }
    }

    /**
     * The caller must hold the monitor. Only oldToken is compared, first by identity and then with
     * equals, so token and shareToken are never matched here.
     */
    private ActivityRecord findRecordByBinder(IBinder token) {
        if (token == null) return null;
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityRecord record = stack.get(i);
            if (token == record.oldToken || token.equals(record.oldToken)) return record;
        }
        return null;
    }

    /**
     * A record matches only on both package name and class name; the intent and userId are
     * ignored.
     */
    private boolean matchesRecord(ActivityRecord record, ActivityInfo ai) {
        return record != null
                && record.info != null
                && ai != null
                && TextUtils.equals(record.info.packageName, ai.packageName)
                && TextUtils.equals(record.info.name, ai.name);
    }

    /**
     * A result is delivered only when the finished record had resultTo and a request code of zero
     * or more; a start with requestCode -1 never gets a callback. The receiver is looked up among
     * the records still in the stack by its oldToken, and onActivityResult is called by reflection
     * on the receiver's class hierarchy. resultWho is only logged.
     */
    private void deliverResult(ActivityRecord finished, ActivityResult result, String reason) {
        IBinder resultTo = finished.resultTo;
        if (resultTo == null || finished.requestCode < 0) return;
        ActivityRecord receiver = findRecordByToken(resultTo);
        if (receiver == null || STATE_DESTROYED.equals(receiver.state)) {
            recordEvent("deliver result skipped missing receiver from=" + describeActivity(finished.info)
                    + " requestCode=" + finished.requestCode + " reason=" + reason);
            return;
        }
        try {
            // The receiver gets its own copy of the data, with its own class loader set for the
            // extras.
            Intent data = result.data != null ? new Intent(result.data) : null;
            if (data != null) {
                data.setExtrasClassLoader(receiver.activity.getClassLoader());
            }
            Method m = findMethodWithParams(receiver.activity.getClass(), "onActivityResult", Integer.TYPE, Integer.TYPE, Intent.class);
            m.invoke(receiver.activity, finished.requestCode, result.resultCode, data);
            recordEvent("deliver result ok from=" + describeActivity(finished.info)
                    + " to=" + describeActivity(receiver.info)
                    + " requestCode=" + finished.requestCode
                    + " resultCode=" + result.resultCode
                    + " resultWho=" + nullToEmpty(finished.resultWho)
                    + " reason=" + reason);
        } catch (Throwable t) {
            recordEvent("deliver result failed from=" + describeActivity(finished.info)
                    + " to=" + describeActivity(receiver.info)
                    + " requestCode=" + finished.requestCode
                    + " error=" + t.getClass().getSimpleName() + ":" + t.getMessage());
            Log.e(TAG, "deliver result failed", t);
        }
    }

    /**
     * Reads the hidden mResultCode and mResultData fields that setResult fills in. If they are
     * missing or unreadable the defaults are 0, which is RESULT_CANCELED, and null. Each read
     * fails on its own without affecting the other.
     */
    private ActivityResult readResult(ActivityRecord record) {
        int resultCode = 0;
        Intent resultData = null;
        try {
            Object value = readField(record.activity, "mResultCode");
            if (value instanceof Integer) resultCode = (Integer) value;
        } catch (Throwable t) {
            recordEvent("read resultCode failed " + describeActivity(record.info)
                    + " " + t.getClass().getSimpleName() + ":" + t.getMessage());
        }
        try {
            Object value = readField(record.activity, "mResultData");
            if (value instanceof Intent) resultData = new Intent((Intent) value);
        } catch (Throwable t) {
            recordEvent("read resultData failed " + describeActivity(record.info)
                    + " " + t.getClass().getSimpleName() + ":" + t.getMessage());
        }
        return new ActivityResult(resultCode, resultData);
    }

    /**
     * Simulates a BACK press on the top activity. First an optional prepareFakeBackDispatch hook
     * runs. Then a down/up KEYCODE_BACK pair goes to the decor view, and goes to the activity only
     * if the decor consumed neither event. Afterwards, an activity that finished itself has its
     * record finished here, a consumed press ends the handling, and an unconsumed one is finished
     * as a fallback. Any throwable also ends in finishRecord.
     */
    private BackResult dispatchBackInternal(String source) {
        ActivityRecord top = getTopRecord();
        if (top == null) {
            return BackResult.unhandled("fake_ams_back dispatch skipped empty stack");
        }
        Activity activity = top.activity;
        IBinder token = top.oldToken;
        View decor = null;
        try {
            Window window = activity.getWindow();
            decor = window != null ? window.getDecorView() : null;
        } catch (Throwable ignored) {
        }
        try {
            callOptionalMethod(activity, "prepareFakeBackDispatch");
            long now = SystemClock.uptimeMillis();
            // Both events share the same down time, and the up event is stamped 50 ms after the
            // down event.
            KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0);
            KeyEvent up = new KeyEvent(now, now + 50L, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0);
            boolean decorDown = false;
            boolean decorUp = false;
            if (decor != null) {
                decorDown = decor.dispatchKeyEvent(down);
                decorUp = decor.dispatchKeyEvent(up);
            }
            boolean activityDown = false;
            boolean activityUp = false;
            if (!decorDown && !decorUp) {
                // decorView 未消费时再交给 Activity
                activityDown = activity.dispatchKeyEvent(down);
                activityUp = activity.dispatchKeyEvent(up);
            }
            boolean consumed = decorDown || decorUp || activityDown || activityUp;
            String finishDetail = null;
            // 分发过程中 Activity 已自行 finish 时，在这里收尾对应记录
            boolean stillInStack = findRecordByToken(token) != null;
            if (stillInStack && activity.isFinishing()) {
                finishDetail = finishRecord(token, "back-dispatched-finish:" + source);
                stillInStack = findRecordByToken(token) != null;
            }
            // When the activity reports wasLastFakeBackDispatched as true, its
            // wasLastFakeBackConsumed answer replaces the consumed value; a null answer there
            // counts as not consumed.
            Boolean dispatchedFlag = callOptionalBoolean(activity, "wasLastFakeBackDispatched");
            Boolean consumedFlag = callOptionalBoolean(activity, "wasLastFakeBackConsumed");
            if (Boolean.TRUE.equals(dispatchedFlag)) {
                consumed = Boolean.TRUE.equals(consumedFlag);
            }
            // A record that left the stack during dispatch has already been finished, so no
            // fallback finish follows.
            if (!stillInStack) {
                String message = "fake_ams_back dispatched source=" + source
                        + " activity=" + describeActivity(top.info)
                        + " consumed=" + consumed
                        + formatProbe(dispatchedFlag, consumedFlag)
                        + " decorDown=" + decorDown
                        + " decorUp=" + decorUp
                        + " activityDown=" + activityDown
                        + " activityUp=" + activityUp
                        + " finishedByDispatch=true"
                        + formatDetail(finishDetail);
                recordEvent(message);
                return BackResult.handled(message);
            }
            if (consumed) {
                String message = "fake_ams_back dispatched source=" + source
                        + " activity=" + describeActivity(top.info)
                        + " consumed=true"
                        + formatProbe(dispatchedFlag, consumedFlag)
                        + " decorDown=" + decorDown
                        + " decorUp=" + decorUp
                        + " activityDown=" + activityDown
                        + " activityUp=" + activityUp;
                recordEvent(message);
                return BackResult.handled(message);
            }
            // 没有任何控件消费 BACK 时按 finish 兜底
            String finishResult = finishRecord(token, "back-fallback:" + source);
            String message = "fake_ams_back fallback_finish source=" + source
                    + " activity=" + describeActivity(top.info)
                    + formatProbe(dispatchedFlag, consumedFlag)
                    + " decorDown=" + decorDown
                    + " decorUp=" + decorUp
                    + " activityDown=" + activityDown
                    + " activityUp=" + activityUp
                    + " finish=" + finishResult;
            recordEvent(message);
            return BackResult.handled(message);
        } catch (Throwable t) {
            String message = "fake_ams_back dispatch failed source=" + source
                    + " activity=" + describeActivity(top.info)
                    + " error=" + t.getClass().getSimpleName() + ":" + t.getMessage();
            recordEvent(message);
            Log.e(TAG, message, t);
            // Even on error the result is handled, with finishRecord's message, so the caller does
            // not retry the back press.
            return BackResult.handled(finishRecord(token, "back-error-fallback:" + source));
        }
    }

    /**
     * Only public methods with no parameters are found, since getMethod is used. A missing method
     * is silently skipped, and any other failure is logged.
     */
    private void callOptionalMethod(Activity activity, String name) {
        try {
            activity.getClass().getMethod(name).invoke(activity);
        } catch (NoSuchMethodException ignored) {
        } catch (Throwable t) {
            recordEvent("optional method failed " + name
                    + " activity=" + activity.getClass().getName()
                    + " error=" + t.getClass().getSimpleName() + ":" + t.getMessage());
        }
    }

    /**
     * Returns null when the method is missing, returns something other than a Boolean, or throws,
     * so callers can tell "no answer" apart from false.
     */
    private Boolean callOptionalBoolean(Activity activity, String name) {
        try {
            Object value = activity.getClass().getMethod(name).invoke(activity);
            return value instanceof Boolean ? (Boolean) value : null;
        } catch (NoSuchMethodException ignored) {
            return null;
        } catch (Throwable t) {
            recordEvent("optional boolean failed " + name
                    + " activity=" + activity.getClass().getName()
                    + " error=" + t.getClass().getSimpleName() + ":" + t.getMessage());
            return null;
        }
    }

    /**
     * Appends nothing when neither probe method answered.
     */
    private String formatProbe(Boolean dispatched, Boolean consumed) {
        if (dispatched == null && consumed == null) {
            return "";
        }
        return " probeBackDispatched=" + dispatched + " probeBackConsumed=" + consumed;
    }

    /**
     * Appends the text from the finish only when there is some.
     */
    private String formatDetail(String detail) {
        return TextUtils.isEmpty(detail) ? "" : " detail=" + detail;
    }

    /**
     * Takes the first declared method named setOuterContext on the context's class chain, and
     * points it at the activity.
     */
    private void setOuterContext(Context context, Activity activity) throws Throwable {
        Method method = findMethod(context.getClass(), "setOuterContext");
        method.invoke(context, activity);
    }

    /**
     * Builds the package context with its code loaded and the security check skipped, then wraps
     * it in a context that uses the fake configuration. If building that wrapper fails, the plain
     * package context is used and the failure is only logged.
     */
    private Context createDisplayContext(String packageName) throws PackageManager.NameNotFoundException {
        Context base = SpaceRuntime.get().getContext()
                .createPackageContext(packageName, Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
        try {
            return base.createConfigurationContext(createFakeConfiguration(base));
        } catch (Throwable t) {
            recordEvent("create fake display context failed "
                    + t.getClass().getSimpleName() + ":" + t.getMessage());
            return base;
        }
    }

    /**
     * Starts from the context's current configuration so locale and other fields are kept, then
     * overrides density, orientation and sizes. min and max make the width the short side and the
     * height the long side whatever order the constants are in. With the current values the result
     * is 640 by 960 dp, portrait, with smallestScreenWidthDp 640.
     */
    private static Configuration createFakeConfiguration(Context context) {
        Configuration configuration = context != null
                ? new Configuration(context.getResources().getConfiguration())
                : new Configuration();
        configuration.densityDpi = FAKE_DENSITY_DPI;
        int width = Math.min(SCREEN_SHORT_PX, SCREEN_LONG_PX);
        int height = Math.max(SCREEN_SHORT_PX, SCREEN_LONG_PX);
        int widthDp = Math.max(1, Math.round(width * 160f / FAKE_DENSITY_DPI));
        int heightDp = Math.max(1, Math.round(height * 160f / FAKE_DENSITY_DPI));
        configuration.orientation = Configuration.ORIENTATION_PORTRAIT;
        configuration.screenWidthDp = widthDp;
        configuration.screenHeightDp = heightDp;
        configuration.smallestScreenWidthDp = Math.min(widthDp, heightDp);
        return configuration;
    }

    /**
     * Writes a possibly private field found anywhere in the target's class chain.
     */
    private static void setField(Object target, String name, Object value) throws Throwable {
        Field f = findField(target.getClass(), name);
        f.set(target, value);
    }

    /**
     * Reads a possibly private field found anywhere in the target's class chain.
     */
    private static Object readField(Object target, String name) throws Throwable {
        Field f = findField(target.getClass(), name);
        return f.get(target);
    }

    /**
     * Walks from the class up through its superclasses and returns the first declared field with
     * this name, made accessible. The nearest declaration wins when a subclass redeclares the
     * name.
     */
    private static Field findField(Class<?> cls, String name) throws NoSuchFieldException {
        Class<?> c = cls;
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
                c = c.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Matches by name only and ignores parameter types, so for an overloaded name the method
     * returned follows getDeclaredMethods order on the first class that declares one.
     */
    private static Method findMethod(Class<?> cls, String name) throws NoSuchMethodException {
        Class<?> c = cls;
        while (c != null) {
            Method[] methods = c.getDeclaredMethods();
            for (Method method : methods) {
                if (name.equals(method.getName())) {
                    method.setAccessible(true);
                    return method;
                }
            }
            c = c.getSuperclass();
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Exact-signature lookup through the class chain, so an onActivityResult override in the
     * receiver's subclass is found before the base declaration.
     */
    private static Method findMethodWithParams(Class<?> cls, String name, Class<?>... params) throws NoSuchMethodException {
        Class<?> c = cls;
        while (c != null) {
            try {
                Method method = c.getDeclaredMethod(name, params);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
                c = c.getSuperclass();
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * A blank activity means the package's launch intent for the current user, which may be null.
     * A name starting with a dot is made relative to the package: "com.example.app" with ".Main"
     * gives "com.example.app.Main".
     */
    private Intent buildLaunchIntent(String packageName, String activityName) {
        String pkg = trimOrEmpty(packageName);
        String activity = trimOrEmpty(activityName);
        if (TextUtils.isEmpty(pkg)) {
            return null;
        }
        if (TextUtils.isEmpty(activity)) {
            return SpaceRuntime.get().getLaunchIntent(pkg, OsUtils.myUserId());
        }
        String className = activity.startsWith(".") ? pkg + activity : activity;
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName(pkg, className);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    private static String trimOrEmpty(String value) {
        return value != null ? value.trim() : "";
    }

    /**
     * An unset or empty property defers to readFlagForProbe. Any other value is true only if it is
     * 1, true, y, yes or on; for example "TRUE" gives true, while "0" and "off" give false.
     */
    private static boolean readFlag(String key, boolean defaultValue) {
        String value = SystemPropertyReader.get(key, "");
        if (TextUtils.isEmpty(value)) {
            return readFlagForProbe(key, defaultValue);
        }
        return "1".equals(value)
                || "true".equalsIgnoreCase(value)
                || "y".equalsIgnoreCase(value)
                || "yes".equalsIgnoreCase(value)
                || "on".equalsIgnoreCase(value);
    }

    /**
     * Under one specific host package, an unset property turns the feature and logging on and
     * observe-only off. Any other host, a missing context or a failure while checking returns the
     * caller's default.
     */
    private static boolean readFlagForProbe(String key, boolean defaultValue) {
        try {
            Context context = SpaceRuntime.get().getContext();
            if (context == null) {
                return defaultValue;
            }
            if (!"com.multi.appspace.test.probe".equals(context.getPackageName())) {
                return defaultValue;
            }
        } catch (Throwable ignored) {
            return defaultValue;
        }
        if (PROP_ENABLED.equals(key) || PROP_LOG.equals(key)) {
            return true;
        }
        if (PROP_OBSERVE_ONLY.equals(key)) {
            return false;
        }
        return defaultValue;
    }

    /**
     * The feature is off unless its property is set, or the probe host applies.
     */
    private static boolean isFakeAmsEnabled() {
        return readFlag(PROP_ENABLED, false);
    }

    /**
     * Defaults to true, so starts are only observed unless this property is explicitly set to
     * something false.
     */
    private static boolean isObserveOnly() {
        return readFlag(PROP_OBSERVE_ONLY, true);
    }

    /**
     * Defaults to true, so failed launches are handed back unhandled unless this property says
     * otherwise.
     */
    private static boolean isFallbackOnError() {
        return readFlag(PROP_FALLBACK_ON_ERROR, true);
    }

    /**
     * An empty target matches every activity. Otherwise either the activity's own package or its
     * application's package must equal the target.
     */
    private static boolean isTargetActivity(ActivityInfo ai) {
        String source = TargetConfig.getTargetPackage();
        if (TextUtils.isEmpty(source)) return true;
        if (source.equals(ai.packageName)) return true;
        return ai.applicationInfo != null && source.equals(ai.applicationInfo.packageName);
    }

    /**
     * The caller must hold the monitor. The search runs newest first and compares by identity and
     * then with equals.
     */
    private boolean isRecentToken(IBinder token) {
        if (token == null) return false;
        for (int i = recentTokens.size() - 1; i >= 0; i--) {
            IBinder oldToken = recentTokens.get(i);
            if (token == oldToken || token.equals(oldToken)) return true;
        }
        return false;
    }

    /**
     * Reads the stack from bottom to top, for example [a/.A{paused} > a/.B{resumed}].
     */
    private String describeStack() {
        synchronized (this) {
            if (stack.isEmpty()) return "[]";
            StringBuilder sb = new StringBuilder("[");
            for (int i = 0; i < stack.size(); i++) {
                if (i > 0) sb.append(" > ");
                ActivityRecord record = stack.get(i);
                sb.append(describeActivity(record.info)).append("{").append(record.state).append("}");
            }
            return sb.append("]").toString();
        }
    }

    /**
     * Uses the short component form, which abbreviates a class that lives inside its own package
     * to a leading dot.
     */
    private static String describeActivity(ActivityInfo ai) {
        if (ai == null) return "null";
        return new ComponentName(ai.packageName, ai.name).flattenToShortString();
    }

    /**
     * Keeps log strings free of the literal "null".
     */
    private static String nullToEmpty(String value) {
        return value != null ? value : "";
    }

    /**
     * Every event overwrites lastResult, so dumpState shows the most recent event there, which is
     * not always a launch result. The timestamp is uptime in milliseconds, and the message reaches
     * logcat only when the log flag is on.
     */
    private void recordEvent(String message) {
        synchronized (this) {
            lastResult = message;
            events.add(SystemClock.uptimeMillis() + ":" + message);
            while (events.size() > MAX_EVENTS) {
                events.remove(0);
            }
        }
        if (isLogEnabled()) {
            Log.i(TAG, message);
        }
    }

    /**
     * Unlike recordEvent, this writes only to logcat and never to the event log.
     */
    private void logDebug(String message) {
        if (isLogEnabled()) {
            Log.i(TAG, message);
        }
    }

    /**
     * Reads the property on every call, so logging can be switched on or off at runtime.
     */
    private static boolean isLogEnabled() {
        return readFlag(PROP_LOG, false);
    }

    /**
     * Adds the decor to the window manager as a base application window and sets the hidden fields
     * mDecor, mVisibleFromServer and mWindowAdded by hand. On the first call the decor is made
     * INVISIBLE before addView; a window already added is only reused. In every case the decor
     * ends up VISIBLE. It must run on the main thread, since it changes views.
     */
    private void showActivityWindow(Activity activity) throws Throwable {
        long startUptime = SystemClock.uptimeMillis();
        Window window = activity.getWindow();
        View decor = window.getDecorView();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.type = WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
        setField(activity, "mDecor", decor);
        setField(activity, "mVisibleFromServer", Boolean.TRUE);
        if (!Boolean.TRUE.equals(readField(activity, "mWindowAdded"))) {
            if (decor.getVisibility() != View.INVISIBLE) {
                decor.setVisibility(View.INVISIBLE);
            }
            activity.getWindowManager().addView(decor, lp);
            setField(activity, "mWindowAdded", Boolean.TRUE);
            logDebug("showActivityWindow addView costMs=" + (SystemClock.uptimeMillis() - startUptime)
                    + " activity=" + activity.getClass().getName());
        } else {
            logDebug("showActivityWindow reuse existing window costMs=" + (SystemClock.uptimeMillis() - startUptime)
                    + " activity=" + activity.getClass().getName()
                    + " visibility=" + decor.getVisibility());
        }
        if (decor.getVisibility() != View.VISIBLE) {
            decor.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Everything known about one hosted activity. oldToken is its identity everywhere in this
     * class, while token and shareToken only fill attach arguments. intent and state are the only
     * fields that change, and they change on the main thread.
     */
    private static final class ActivityRecord {
        final IBinder oldToken;
        final IBinder token;
        final IBinder shareToken;
        Intent intent;
        final ActivityInfo info;
        final Activity activity;
        final IBinder resultTo;
        final String resultWho;
        final int requestCode;
        final int userId;
        /**
         * Always 0; it fills every int parameter of attach.
         */
        final int ident;
        String state;

        ActivityRecord(IBinder oldToken, IBinder token, IBinder shareToken, Intent intent, ActivityInfo ai,
                       Activity activity, IBinder resultTo, String resultWho, int requestCode, int userId) {
            this.oldToken = oldToken;
            this.token = token;
            this.shareToken = shareToken;
            this.intent = intent;
            this.info = ai;
            this.activity = activity;
            this.resultTo = resultTo;
            this.resultWho = resultWho;
            this.requestCode = requestCode;
            this.userId = userId;
            this.ident = 0;
            // Stays "new" until onCreate returns; a launch that fails before then destroys the
            // record while it is still in this state.
            this.state = "new";
        }
    }

    /**
     * The result code and copied data read from a finishing activity, which deliverResult passes
     * to the receiver.
     */
    private static final class ActivityResult {
        final int resultCode;
        final Intent data;

        ActivityResult(int resultCode, Intent data) {
            this.resultCode = resultCode;
            this.data = data;
        }
    }

    /**
     * handled is true only from success. resultCode is 0 for a normal launch or reuse and -1 for a
     * package conflict or a failure that was converted; failure always carries 0.
     */
    public static final class LaunchResult {
        public final boolean handled;
        public final int resultCode;
        public final String reason;

        private LaunchResult(boolean handled, int resultCode, String reason) {
            this.handled = handled;
            this.resultCode = resultCode;
            this.reason = reason;
        }

        static LaunchResult failure(String reason) {
            return new LaunchResult(false, 0, reason);
        }

        static LaunchResult success(int resultCode, String reason) {
            return new LaunchResult(true, resultCode, reason);
        }
    }

    /**
     * handled tells the command caller whether the stack took the back or finish request; message
     * is the text for the log or the reply.
     */
    public static final class BackResult {
        public final boolean handled;
        public final String message;

        private BackResult(boolean handled, String message) {
            this.handled = handled;
            this.message = message;
        }

        static BackResult handled(String message) {
            return new BackResult(true, message);
        }

        static BackResult unhandled(String message) {
            return new BackResult(false, message);
        }
    }
}
