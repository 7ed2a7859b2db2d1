/*
 * Installs itself as the Handler.Callback of the main thread's ActivityThread handler, so that
 * launch, service-creation and crash messages are examined before the original callback sees them.
 * run saves the existing callback and installs this singleton; needsInstall reports whether the
 * handler's callback is anything else. For a launch, it unpacks the stub intent into the real
 * activity's intent and info. It then either reports the activity through ActivityManagerClient
 * and rewrites the launch item, or binds the guest application and reposts the message. Messages
 * not consumed here are passed to the saved callback.
 */
package com.multi.appspace.runtime.client.hook.proxies.am;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import appmirror.ActivityManagerNativeRef;
import appmirror.ActivityThreadRef;
import appmirror.IActivityManagerRef;

import com.multi.appspace.runtime.client.HClientImpl;
import com.multi.appspace.runtime.client.core.SpaceRuntime;
import com.multi.appspace.runtime.client.ipc.ActivityManagerClient;
import com.multi.appspace.runtime.helper.utils.ActivityUtils;
import com.multi.appspace.runtime.helper.utils.LogHelper;
import com.multi.appspace.runtime.helper.utils.ReflectHelper;
import com.multi.appspace.runtime.remote.StubActivityRecord;

import mirror.StaticIntRef;

import osmirror.HandlerRef;

public class LaunchMessageCallback implements Handler.Callback, task.Task {

    private static final LaunchMessageCallback INSTANCE = new LaunchMessageCallback();
    private static final String TAG = LaunchMessageCallback.class.getSimpleName();
    /**
     * Becomes -1 when EXECUTE_TRANSACTION is absent, so no message is treated as a launch;
     * SCHEDULE_CRASH is handled the same way below. CREATE_SERVICE is read without a null check.
     */
    private static int launchActivityCode = ActivityThreadRef.HRef.EXECUTE_TRANSACTION != null
            ? ActivityThreadRef.HRef.EXECUTE_TRANSACTION.get() : -1;
    private static final int createServiceCode = ActivityThreadRef.HRef.CREATE_SERVICE.get();
    private static final int scheduleCrashCode;
    static {
        StaticIntRef scheduleCrash = ActivityThreadRef.HRef.SCHEDULE_CRASH;
        scheduleCrashCode = scheduleCrash != null ? scheduleCrash.get() : -1;
    }

    /**
     * Set by run. When it is null, handleMessage returns false, and Handler then runs its own
     * handleMessage.
     */
    private Handler.Callback originalCallback;
    /**
     * Re-entrancy guard: while a message is being processed, nested calls return false at once. It
     * is reset in the finally block of handleMessage.
     */
    private boolean handling = false;

    private LaunchMessageCallback() {

    }

    public static LaunchMessageCallback getInstance() {
        return INSTANCE;
    }

    private static Handler getHandler() {
        return ActivityThreadRef.mH.get(SpaceRuntime.mainThread());
    }

    private static Handler.Callback fetchOriginalCallback() {
        try {
            Handler mH = getHandler();
            return HandlerRef.mCallback.get(mH);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    private boolean handleLaunchActivity(Message msg) {
        // Without a launch item the message is not rewritten here; returning true lets
        // handleMessage go on to the original callback.
        Object r = ActivityThreadRef.LaunchActivityItemRef.find(msg.obj);
        if (r == null) {
            return true;
        }
        Intent stubIntent = ActivityThreadRef.LaunchActivityItemRef.mIntent.get(r);
        StubActivityRecord launchRecord = new StubActivityRecord(stubIntent);
        // StubActivityRecord supplies the real intent, the target ActivityInfo, the stub component
        // and the user id. A null intent leaves the message as it is.
        Intent intent = launchRecord.intent;
        if (intent == null) {
            return true;
        }
        ComponentName stubComponentName = launchRecord.stubComponent;
        IBinder token = ActivityThreadRef.LaunchActivityItemRef.mActivityToken.get(r);
        ActivityInfo info = launchRecord.info;
        // Without a client token, a launch for a package that is not installed passes through
        // unchanged. Otherwise the restart is reported through processRestarted2 and the message
        // is reposted below.
        if (HClientImpl.get().getToken() == null) {
            if (SpaceRuntime.get().getInstalledPackage(info.packageName, 0) == null) {
                return true;
            }
            ActivityManagerClient.getInstance().processRestarted2(
                    info.packageName, info.processName, launchRecord.userId);
        } else {
            if (HClientImpl.get().isBound()) {
                // The task id comes from the system activity manager, using the launch item's
                // token.
                int taskId = IActivityManagerRef.getTaskForActivity.call(
                        ActivityManagerNativeRef.getDefault.call(), token, false);
                ActivityManagerClient.getInstance().onActivityCreated2(
                        ActivityUtils.getComponent(info),
                        stubComponentName,
                        token,
                        info,
                        intent,
                        ActivityUtils.getTaskAffinity(info),
                        taskId,
                        info.launchMode,
                        info.flags
                );
                // Sets the extras class loader to the guest app's loader and writes the real
                // intent and info back into the launch item, so the original callback launches the
                // real activity.
                intent.setExtrasClassLoader(HClientImpl.get().getClassLoader(info.applicationInfo));
                ActivityThreadRef.LaunchActivityItemRef.mIntent.set(r, intent);
                ActivityThreadRef.LaunchActivityItemRef.mInfo.set(r, info);
                return true;
            }
            //TODO: 如果VA的进程还没启动怎么办？
            HClientImpl.get().bindApplicationForActivity(
                    info.packageName, info.processName, intent);
        }

        // Message.obtain(msg) makes a copy. Posting it at the front of the queue lets the launch
        // be handled again right away; the false return makes handleMessage consume the current
        // message.
        getHandler().sendMessageAtFrontOfQueue(Message.obtain(msg));
        return false;
    }

    @Override
    public void run() throws Throwable {
        originalCallback = fetchOriginalCallback();
        HandlerRef.mCallback.set(getHandler(), this);
    }

    @Override
    public boolean needsInstall() {
        // Any callback other than this instance counts as needing installation, including null. A
        // non-null foreign callback is also logged.
        Handler.Callback callback = fetchOriginalCallback();
        boolean isBad = callback != this;
        if (callback != null && isBad) {
            LogHelper.w(TAG, "HCallback has bad, other callback = " + callback);
        }
        return isBad;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (handling) {
            return false;
        }
        handling = true;
        try {
            if (launchActivityCode == msg.what) {
                // A false result means the launch was reposted, so this copy is consumed.
                if (!handleLaunchActivity(msg)) {
                    return true;
                }
            } else if (createServiceCode == msg.what) {
                // When a service is created in an unbound process, the app named by the service's
                // package is bound, unless it is the host package. The ServiceInfo is read
                // reflectively from the message object's "info" field.
                if (!HClientImpl.get().isBound()) {
                    Object r = msg.obj;
                    ServiceInfo info = (ServiceInfo) ReflectHelper.on(r).get("info");
                    if (info != null) {
                        if (!SpaceRuntime.get().getHostPackageName().equals(info.packageName)) {
                            HClientImpl.get().bindApplication(info.packageName, info.processName);
                        }
                    }
                }
            } else if (scheduleCrashCode == msg.what) {
                // Crash messages are consumed here and reach neither the original callback nor the
                // handler.
                return true;
            }

            if (this.originalCallback != null) {
                return this.originalCallback.handleMessage(msg);
            }
            return false;
        } finally {
            handling = false;
        }
    }
}
