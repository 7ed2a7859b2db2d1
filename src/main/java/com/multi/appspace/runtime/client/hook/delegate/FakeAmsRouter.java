/*
 * Routes fake activity-manager commands to virtual processes and tracks which process currently
 * owns them. launch starts the target's virtual process through ActivityManagerClient, then sends
 * a launch intent over V3ControlClient, falling back to a content-provider call on the stub
 * authority for that vpid. The receiving side handles that call in handleRemoteCommand, which runs
 * the command on its main thread through InputDispatchReceiver. dispatchControl forwards other
 * commands over the control channel. The owner fields are shared static state: they are written
 * under LOCK and read back as an immutable OwnerSnapshot, with vpid -1 meaning a local owner or
 * none.
 */
package com.multi.appspace.runtime.client.hook.delegate;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.multi.appspace.runtime.client.HClientImpl;
import com.multi.appspace.runtime.client.core.SpaceRuntime;
import com.multi.appspace.runtime.client.ipc.V3ControlClient;
import com.multi.appspace.runtime.client.ipc.ActivityManagerClient;
import com.multi.appspace.runtime.client.ipc.ContentCallHelper;
import com.multi.appspace.runtime.client.stub.StubAuthorityResolver;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class FakeAmsRouter {
    public static final String COMMAND_ACTION = "com.multi.appspace.runtime.method.FAKE_AMS_COMMAND";
    private static final String TAG = "V3FakeAmsRouter";
    private static final String EXTRA_INTENT = "com.multi.appspace.runtime.extra.FAKE_AMS_INTENT";
    private static final String EXTRA_RESULT = "com.multi.appspace.runtime.extra.FAKE_AMS_RESULT";
    private static final String EXTRA_PID = "com.multi.appspace.runtime.extra.FAKE_AMS_PID";
    private static final String EXTRA_PACKAGE = "com.multi.appspace.runtime.extra.FAKE_AMS_PACKAGE";
    private static final String EXTRA_PROCESS = "com.multi.appspace.runtime.extra.FAKE_AMS_PROCESS";
    private static final String KEY_CMD = "cmd";
    private static final String KEY_PACKAGE = "package";
    private static final String KEY_ACTIVITY = "activity";
    private static final String KEY_CLEAR_STACK = "clear_stack";
    private static final String CMD_LAUNCH = "fake_ams_launch";
    private static final String CMD_RESET = "fake_ams_reset";
    /**
     * Used to move commands onto the main thread when they arrive on another thread.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Guards the five owner fields together, so a snapshot never mixes values from two owners.
     */
    private static final Object LOCK = new Object();
    /**
     * -1 means no remote owner. A local owner also keeps -1 here but records a real pid.
     */
    private static int ownerVpid = -1;
    private static int ownerPid = -1;
    private static String ownerPackage = "";
    private static String ownerProcess = "";
    private static long ownerUptimeMs;

    private FakeAmsRouter() {
    }

    /**
     * Sends a copy of the intent under EXTRA_INTENT to the stub provider for this vpid. Any
     * failure is logged and turned into null, which launch reports as provider null.
     */
    private static Bundle callRemote(Context context, int vpid, Intent intent) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_INTENT, new Intent(intent));
        try {
            return ContentCallHelper.call(StubAuthorityResolver.getAuthority(vpid), context, COMMAND_ACTION, null, bundle);
        } catch (Throwable th) {
            Log.e(TAG, "remote provider call failed vpid=" + vpid + " intent=" + intent, th);
            return null;
        }
    }

    /**
     * Restores the initial state, which describeOwner prints as owner=local/none.
     */
    private static void resetOwner() {
        synchronized (LOCK) {
            ownerVpid = -1;
            ownerPid = -1;
            ownerPackage = "";
            ownerProcess = "";
            ownerUptimeMs = 0;
        }
    }

    public static String describeOwner() {
        OwnerSnapshot snapshot = snapshotOwner();
        // The label is remote when vpid is 0 or more, and local otherwise. A local owner with
        // package "p" and pid 1234 prints owner=local vpid=-1 pid=1234 package=p and so on.
        if (snapshot.vpid < 0 && TextUtils.isEmpty(snapshot.packageName)) {
            return "owner=local/none";
        }
        return "owner=" + (snapshot.vpid >= 0 ? "remote" : "local") + " vpid=" + snapshot.vpid + " pid=" + snapshot.pid + " package=" + snapshot.packageName + " process=" + snapshot.processName + " ownerUptimeMs=" + snapshot.uptimeMs;
    }

    // Runs the command on the main thread, waiting up to ten seconds when called from another thread.
    private static String runCommand(final Context context, final Intent intent) {
        // On the main thread the command runs inline; posting to the main thread and then waiting
        // would block it on itself.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return InputDispatchReceiver.resolveCommand(context, intent, true);
        }
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        // The array lets the posted task hand back its result. Counting down in finally releases
        // the waiter even when resolveCommand throws.
        final String[] resultHolder = new String[1];
        MAIN_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                try {
                    resultHolder[0] = InputDispatchReceiver.resolveCommand(context, intent, true);
                } finally {
                    countDownLatch.countDown();
                }
            }
        });
        try {
            // After a timeout the posted task can still run later, but its result is discarded.
            if (!countDownLatch.await(10, TimeUnit.SECONDS)) {
                return "fake_ams remote command timed out cmd=" + intent.getStringExtra("cmd");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that await cleared before returning the message.
            Thread.currentThread().interrupt();
            return "fake_ams remote command interrupted cmd=" + intent.getStringExtra("cmd");
        }
        String str = resultHolder[0];
        return str == null ? "fake_ams remote command returned null cmd=" + intent.getStringExtra("cmd") : str;
    }

    // Forwards a control command over the V3 control channel and remembers the owner it reports.
    public static String dispatchControl(Context context, Intent intent, String cmd) {
        // Returns null for a null intent, an empty cmd or the launch command, which goes through
        // launch instead.
        if (intent != null && !TextUtils.isEmpty(cmd) && !CMD_LAUNCH.equals(cmd)) {
            OwnerSnapshot snapshot = snapshotOwner();
            // The snapshot is taken before the call, so the previous owner fills in any value the
            // reply lacks.
            Bundle result = V3ControlClient.getInstance().executeIntent(intent);
            int resultCode = V3ControlClient.getResultCode(result);
            // Failure means the reply is neither handled nor carries code -1. With no remote owner
            // this returns null; otherwise it reports the previous owner, and a reset still clears
            // it.
            if (!V3ControlClient.isHandled(result) && resultCode != -1) {
                if (snapshot.vpid < 0) {
                    return null;
                }
                if (CMD_RESET.equals(cmd)) {
                    resetOwner();
                }
                return "fake_ams v3_control dispatch failed cmd=" + cmd + " vpid=" + snapshot.vpid + " pid=" + snapshot.pid + " package="
                        + snapshot.packageName + " process=" + snapshot.processName + " result=" + V3ControlClient.describeResult(result);
            }
            // Reply values override the snapshot, and missing keys keep the previous owner's
            // values.
            int pid = result.getInt("ownerPid", snapshot.pid);
            String packageName = result.getString("ownerPackage", snapshot.packageName);
            String processName = result.getString("ownerProcess", snapshot.processName);
            int vpid = result.getInt("ownerVpid", snapshot.vpid);
            // Only a handled reply records a new owner; code -1 on its own leaves the owner
            // unchanged.
            if (V3ControlClient.isHandled(result)) {
                recordRemoteOwner(vpid, pid, packageName, processName);
            }
            // Code -1 with no earlier remote owner returns null instead of a message.
            if (resultCode == -1 && snapshot.vpid < 0) {
                return null;
            }
            // The reset happens after the reply values are read, so the message still shows the
            // owner that ran the command.
            if (CMD_RESET.equals(cmd)) {
                resetOwner();
            }
            return "fake_ams v3_control dispatch cmd=" + cmd + " vpid=" + vpid + " pid=" + pid + " package=" + packageName
                    + " process=" + processName + " result=" + V3ControlClient.describeResult(result);
        }
        return null;
    }

    /**
     * Provider-side entry point. The class loader is set before getParcelable so the Intent can be
     * unmarshalled. The reply always carries this process's pid, package and process name, even
     * when the intent is missing.
     */
    public static Bundle handleRemoteCommand(Context context, Bundle bundle) {
        Intent intent;
        Bundle reply = new Bundle();
        if (bundle != null) {
            bundle.setClassLoader(Intent.class.getClassLoader());
            intent = (Intent) bundle.getParcelable(EXTRA_INTENT);
        } else {
            intent = null;
        }
        String result = intent == null ? "fake_ams remote command failed: missing intent" : runCommand(context, intent);
        HClientImpl hClientImpl = HClientImpl.get();
        reply.putString(EXTRA_RESULT, result);
        reply.putInt(EXTRA_PID, Process.myPid());
        reply.putString(EXTRA_PACKAGE, hClientImpl.getCurrentPackage());
        reply.putString(EXTRA_PROCESS, currentProcessName());
        return reply;
    }

    private static String currentProcessName() {
        HClientImpl hClientImpl = HClientImpl.get();
        // Gives an empty name when no application info is bound.
        return hClientImpl.getCurrentApplicationInfo() != null ? nonNull(hClientImpl.getCurrentApplicationInfo().processName) : "";
    }

    /**
     * A null activityInfo is ignored. vpid -1 marks the owner as the local process, stamped with
     * the current uptime.
     */
    public static void recordLocalOwner(ActivityInfo activityInfo) {
        if (activityInfo != null) {
            synchronized (LOCK) {
                ownerVpid = -1;
                ownerPid = Process.myPid();
                ownerPackage = nonNull(activityInfo.packageName);
                ownerProcess = nonNull(activityInfo.processName);
                ownerUptimeMs = SystemClock.uptimeMillis();
            }
        }
    }

    private static void recordRemoteOwner(int vpid, int pid, String packageName, String processName) {
        synchronized (LOCK) {
            ownerVpid = vpid;
            ownerPid = pid;
            ownerPackage = nonNull(packageName);
            ownerProcess = nonNull(processName);
            ownerUptimeMs = SystemClock.uptimeMillis();
        }
    }

    // Launches the activity in its virtual process, via the V3 control channel or the stub provider.
    public static DispatchResult launch(Context context, String packageName, String activityName, boolean clearStack, ActivityInfo activityInfo, int userId) {
        // The package from activityInfo takes precedence over the packageName argument.
        String targetPackage = activityInfo != null ? activityInfo.packageName : packageName;
        if (TextUtils.isEmpty(targetPackage)) {
            return DispatchResult.unhandled();
        }
        HClientImpl hClientImpl = HClientImpl.get();
        boolean virtualProcess = false;
        try {
            // If isGuestAppProcess throws, the process is treated as not virtual.
            virtualProcess = SpaceRuntime.get().isGuestAppProcess();
        } catch (Throwable th) {
        }
        String boundPackage = hClientImpl.isBound() ? hClientImpl.getCurrentPackage() : "";
        // A guest process with no bound package, or launching its own package, returns unhandled.
        // Only cross-package launches from a guest, or launches from a non-guest process,
        // continue.
        if (virtualProcess && (TextUtils.isEmpty(boundPackage) || TextUtils.equals(boundPackage, targetPackage))) {
            return DispatchResult.unhandled();
        }
        // activityInfo is required, because its process name selects the virtual process to start.
        if (activityInfo == null) {
            return DispatchResult.unhandled();
        }
        int vpid = ActivityManagerClient.getInstance().initProcess2(activityInfo.processName, activityInfo.packageName, userId);
        // A negative vpid is reported as handled, with a failure message, rather than unhandled.
        if (vpid < 0) {
            return DispatchResult.handledWith("fake_ams_launch remote failed: initProcess package=" + activityInfo.packageName + " process=" + activityInfo.processName + " boundPackage=" + boundPackage);
        }
        Intent intent = new Intent("com.multi.appspace.runtime.action.V2C_INPUT");
        intent.putExtra("cmd", CMD_LAUNCH);
        intent.putExtra("package", packageName);
        intent.putExtra("activity", activityName);
        intent.putExtra("clear_stack", clearStack);
        Bundle executeResult = V3ControlClient.getInstance().executeIntent(intent);
        // The control-channel path is tried first. The owner gets the vpid from initProcess2 and
        // the pid from the reply, or -1 when the reply has none.
        if (V3ControlClient.isHandled(executeResult)) {
            int pid = executeResult.getInt("ownerPid", -1);
            String ownerPackageName = executeResult.getString("ownerPackage", activityInfo.packageName);
            String ownerProcessName = executeResult.getString("ownerProcess", activityInfo.processName);
            recordRemoteOwner(vpid, pid, ownerPackageName, ownerProcessName);
            return DispatchResult.handledWith("fake_ams_launch v3_control vpid=" + vpid + " pid=" + pid + " package=" + ownerPackageName + " process=" + ownerProcessName + " boundPackage=" + boundPackage + " result=" + V3ControlClient.describeResult(executeResult));
        }
        // The provider fallback records the owner's package and process from activityInfo, not
        // from the reply; only the pid comes back from the remote side.
        Bundle reply = callRemote(context, vpid, intent);
        if (reply == null) {
            return DispatchResult.handledWith("fake_ams_launch remote failed: provider null vpid=" + vpid + " package=" + activityInfo.packageName + " process=" + activityInfo.processName + " boundPackage=" + boundPackage);
        }
        String remoteResult = reply.getString(EXTRA_RESULT, "");
        int remotePid = reply.getInt(EXTRA_PID, -1);
        recordRemoteOwner(vpid, remotePid, activityInfo.packageName, activityInfo.processName);
        return DispatchResult.handledWith("fake_ams_launch remote vpid=" + vpid + " pid=" + remotePid + " package=" + activityInfo.packageName + " process=" + activityInfo.processName + " boundPackage=" + boundPackage + " result=" + remoteResult);
    }

    private static String nonNull(String str) {
        return str == null ? "" : str;
    }

    private static OwnerSnapshot snapshotOwner() {
        OwnerSnapshot ownerSnapshot;
        synchronized (LOCK) {
            ownerSnapshot = new OwnerSnapshot(ownerVpid, ownerPid, ownerPackage, ownerProcess, ownerUptimeMs);
        }
        return ownerSnapshot;
    }

    /**
     * An unhandled result always has an empty message; handled results carry a description of the
     * route taken.
     */
    public static final class DispatchResult {
        public final boolean handled;
        public final String message;

        private DispatchResult(boolean handled, String message) {
            this.handled = handled;
            this.message = message;
        }

        static DispatchResult unhandled() {
            return new DispatchResult(false, "");
        }

        static DispatchResult handledWith(String str) {
            return new DispatchResult(true, str);
        }
    }

    /**
     * An immutable copy taken under LOCK. Names are normalised to empty strings so messages never
     * print null.
     */
    private static final class OwnerSnapshot {
        final int vpid;
        final int pid;
        final String packageName;
        final String processName;
        final long uptimeMs;

        OwnerSnapshot(int vpid, int pid, String packageName, String processName, long uptimeMs) {
            this.vpid = vpid;
            this.pid = pid;
            this.packageName = FakeAmsRouter.nonNull(packageName);
            this.processName = FakeAmsRouter.nonNull(processName);
            this.uptimeMs = uptimeMs;
        }
    }
}
