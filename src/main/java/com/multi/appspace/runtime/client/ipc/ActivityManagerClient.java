/*
 * Client-side singleton that forwards activity, service, broadcast, process and provider calls
 * from an app process to the runtime's remote IActivityManager, which it obtains as the binder
 * RuntimeProviderUris returns for the name "activity". Every remote call goes through
 * getActivityManager, which builds a new proxy when none is cached, or when the cached binder
 * fails a ping outside the server process. Most wrappers catch RemoteException and either return
 * what ClientErrorHandler.handle yields or print the stack trace, while a few declare it and let
 * it reach the caller. It also keeps a local map from activity tokens to ActivityRecord objects,
 * filled by onActivityCreated2, emptied by onActivityDestroyed2, and read by getActivityRecord,
 * sendActivityResult and finishActivityTree.
 */
package com.multi.appspace.runtime.client.ipc;

import android.app.Activity;
import android.app.IServiceConnection;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ProviderInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.os.ResultReceiver;

import com.multi.appspace.runtime.client.core.SpaceRuntime;
import com.multi.appspace.runtime.client.diagnostics.ActivityLifecycleProbe;
import com.multi.appspace.runtime.client.env.ClientErrorHandler;
import com.multi.appspace.runtime.client.hook.secondary.ServiceConnectionDelegate;
import com.multi.appspace.runtime.helper.utils.ActivityUtils;
import com.multi.appspace.runtime.os.RuntimeUserHandle;
import com.multi.appspace.runtime.remote.BadgeChangeInfo;
import com.multi.appspace.runtime.remote.BroadcastResult;
import com.multi.appspace.runtime.remote.ClientRecord;
import com.multi.appspace.runtime.remote.HParceledListSlice;
import com.multi.appspace.runtime.remote.TaskDescriptor;
import com.multi.appspace.runtime.server.IActivityManager;
import com.multi.appspace.runtime.server.interfaces.IProcessObserver;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityManagerClient {
    /**
     * Created eagerly, so the cached proxy and the token map in it are shared by every caller in
     * the process.
     */
    private static final ActivityManagerClient sInstance = new ActivityManagerClient();

    public static ActivityManagerClient getInstance() {
        return sInstance;
    }

    /**
     * Looks up the "activity" binder and wraps it with the AIDL stub's asInterface;
     * getActivityManager then casts the result to IActivityManager through IpcCast.
     */
    private Object createActivityManagerProxy() {
        return IActivityManager.Stub.asInterface(RuntimeProviderUris.getServiceBinder("activity"));
    }

    /**
     * Cached remote proxy, replaced by getActivityManager when it is null or its binder no longer
     * answers.
     */
    private IActivityManager activityManager;
    /**
     * Every read and write of this map in the class synchronizes on the map itself.
     */
    private final Map<IBinder, ActivityRecord> activityRecords = new HashMap<>(6);

    /**
     * Returns the server's result, or on RemoteException whatever ClientErrorHandler.handle
     * returns for that exception; the other wrappers that return a value follow the same pattern.
     */
    public int initProcess2(String processName, String packageName, int userId) {
        try {
            return getActivityManager().initProcess(processName, packageName, userId);
        } catch (RemoteException e) {
            return ClientErrorHandler.handle(e);
        }
    }

    public boolean isAppPid2(int pid) {
        try {
            return getActivityManager().isAppPid(pid);
        } catch (RemoteException e) {
            return ClientErrorHandler.handle(e);
        }
    }

    public boolean isAppProcess2(String processName) {
        try {
            return getActivityManager().isAppProcess(processName);
        } catch (RemoteException e) {
            return ClientErrorHandler.handle(e);
        }
    }

    public boolean isAppRunning2(String packageName, int userId) {
        try {
            return getActivityManager().isAppRunning(packageName, userId);
        } catch (RemoteException e) {
            return ClientErrorHandler.handle(e);
        }
    }

    public boolean isVAServiceToken2(IBinder token) {
        try {
            return getActivityManager().isVAServiceToken(token);
        } catch (RemoteException e) {
            return ClientErrorHandler.handle(e);
        }
    }

    /**
     * A failure here is only printed, so the caller gets no sign that the request did not reach
     * the server.
     */
    public void killAllApps2() {
        try {
            getActivityManager().killAllApps();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void killAppByPkg2(String pkg, int userId) {
        try {
            getActivityManager().killAppByPkg(pkg, userId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void killApplicationProcess2(String processName, int uid) {
        try {
            getActivityManager().killApplicationProcess(processName, uid);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * On RemoteException the handler's return value is ignored and nothing is reported back.
     */
    public void notifyBadgerChange2(BadgeChangeInfo badgeChangeIntent) {
        try {
            getActivityManager().notifyBadgerChange(badgeChangeIntent);
        } catch (RemoteException e) {
            ClientErrorHandler.handle(e);
        }
    }

    /**
     * Stores the record locally before telling the server, so getActivityRecord can find it by
     * token even if the remote call fails; the record is returned in either case.
     */
    public ActivityRecord onActivityCreated2(ComponentName componentName, ComponentName caller, IBinder token,
                                            ActivityInfo info, Intent intent, String affinity, int taskId,
                                            int launchMode, int flags) {
        ActivityRecord record = new ActivityRecord();
        record.activityInfo = info;
        record.caller = caller;
        synchronized (activityRecords) {
            activityRecords.put(token, record);
        }
        // The same probe id is attached to the intent sent to the server below.
        record.probeId = ActivityLifecycleProbe.createProbeId(componentName);
        // Logs the registration against the token, e.g. "task=5 launchMode=0 flags=0".
        ActivityLifecycleProbe.logBinderEvent(
                "REGISTER_SEND",
                token,
                "task=" + taskId + " launchMode=" + launchMode + " flags=" + flags
        );
        try {
            getActivityManager().onActivityCreated(componentName, caller, token,
                    ActivityLifecycleProbe.attachProbeId(intent, record.probeId), affinity,
                    taskId, launchMode, flags);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return record;
    }

    /**
     * Drops the local record first, so it is gone even when the server call fails; the server
     * receives the calling uid from RuntimeUserHandle along with the token.
     */
    public boolean onActivityDestroyed2(IBinder token) {
        synchronized (activityRecords) {
            activityRecords.remove(token);
        }
        try {
            return getActivityManager().onActivityDestroyed(RuntimeUserHandle.getCallingUid(), token);
        } catch (RemoteException e) {
            return ClientErrorHandler.handle(e);
        }
    }

    /**
     * Reads the activity's token field reflectively through apprefs and reports that token as
     * resumed.
     */
    public void resumeActivity(Activity activity) {
        onActivityResumed2(apprefs.ActivityFields.mToken.get(activity));
    }

    public void onActivityResumed2(IBinder token) {
        try {
            getActivityManager().onActivityResumed(RuntimeUserHandle.getCallingUid(), token);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The server lookup is made with the calling uid from RuntimeUserHandle in place of a user id.
     */
    public IBinder peekService2(Intent service, String resolvedType) {
        try {
            return getActivityManager().peekService(service, resolvedType, RuntimeUserHandle.getCallingUid());
        } catch (RemoteException e) {
            return ClientErrorHandler.handle(e);
        }
    }

    /**
     * Like the other temp-process-anchor methods, this one has no catch, so RemoteException
     * reaches the caller.
     */
    public android.os.Bundle prepareTempProcessAnchor2(android.os.IBinder targetToken, android.content.Intent serviceIntent, long appAnchorToken, String anchorKey, int userId) throws RemoteException {
        return getActivityManager().prepareTempProcessAnchor(targetToken, serviceIntent, appAnchorToken, anchorKey, userId);
    }

    public void processRestarted2(String appPackageName, String processName, int userId) {
        try {
            getActivityManager().processRestarted(appPackageName, processName, userId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void publishService2(IBinder token, Intent intent, IBinder service) {
        try {
            getActivityManager().publishService(token, intent, service, RuntimeUserHandle.getCallingUid());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void registerProcessObserver2(IProcessObserver observer) {
        try {
            getActivityManager().registerProcessObserver(observer);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void releaseTempProcessAnchor2(android.os.IBinder anchor) throws RemoteException {
        getActivityManager().releaseTempProcessAnchor(anchor);
    }

    /**
     * Declares RemoteException instead of handling it, as addPendingIntent2 and getPendingIntent2
     * also do.
     */
    public void removePendingIntent2(android.os.IBinder who) throws RemoteException {
        getActivityManager().removePendingIntent(who);
    }

    public void reportTempProcessAnchor2(android.os.IBinder anchor, int pid, android.os.Bundle reason, android.os.ResultReceiver resultReceiver) throws RemoteException {
        getActivityManager().reportTempProcessAnchor(anchor, pid, reason, resultReceiver);
    }

    /**
     * Acts only for a token whose record exists and holds an activity; it then invokes
     * sendActivityResult reflectively on the main thread object with result code 0 and null data.
     */
    public void sendActivityResult(IBinder token, String who, int requestCode) {
        ActivityRecord record = getActivityRecord(token);
        if (record != null && record.activity != null) {
            Object at = SpaceRuntime.mainThread();
            apprefs.ActivityMethods.sendActivityResult.invoke(at, token, who, requestCode, 0, null);
        }
    }

    /**
     * Makes no server call: the intent is resolved for the user through ActivityUtils and
     * broadcast from the runtime's own context. A null result from resolveIntent means nothing is
     * sent.
     */
    public void sendBroadcast2(Intent intent, int userId) {
        intent = ActivityUtils.resolveIntent(intent, userId);
        if (intent != null) {
            SpaceRuntime.get().getContext().sendBroadcast(intent);
        }
    }

    /**
     * Passes type, startId and res through unchanged, adding the calling uid.
     */
    public void serviceDoneExecuting2(IBinder token, int type, int startId, int res) {
        try {
            getActivityManager().serviceDoneExecuting(token, type, startId, res, RuntimeUserHandle.getCallingUid());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The notification and the removeNotification flag go to the server together with the calling
     * uid.
     */
    public void setServiceForeground2(ComponentName componentName, IBinder token, int id, Notification notification, boolean removeNotification) {
        try {
            getActivityManager().setServiceForeground(componentName, token, id, notification, removeNotification, RuntimeUserHandle.getCallingUid());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public int startActivities2(Intent[] intents, String[] resolvedTypes, IBinder resultTo, Bundle options, int userId) {
        try {
            return getActivityManager().startActivities(intents, resolvedTypes, resultTo, options, userId);
        } catch (RemoteException e) {
            return ClientErrorHandler.handle(e);
        }
    }

    /**
     * The server returns a provider binder, which
     * providerrefs.ProviderInterfaceFactory.asInterface turns into a client-side interface;
     * RemoteException is not caught.
     */
    public IInterface acquireProviderClient2(int userId, ProviderInfo info) throws RemoteException {
        return providerrefs.ProviderInterfaceFactory.asInterface.invoke(getActivityManager().acquireProviderClient(userId, info));
    }

    /**
     * A negative userId returns -8 before any lookup, and an intent that resolves to no activity
     * returns -1. Otherwise the activity starts with no result target, options or result who, and
     * request code 0. Example: userId -1 gives -8 at once.
     */
    public int startActivityFor(Intent intent, int userId) {
        if (userId < 0) {
            return -8;
        }
        ActivityInfo info = SpaceRuntime.get().resolveActivityInfo(intent, userId);
        if (info == null) return -1;
        return startActivity2(intent, info, null, null, null, 0, userId);
    }

    public void addPendingIntent2(IBinder pendingIntent, String packageName) throws RemoteException {
        getActivityManager().addPendingIntent(pendingIntent, packageName);
    }

    /**
     * info is an ActivityInfo the caller has already resolved, as startActivityFor supplies.
     */
    public int startActivity2(Intent intent, ActivityInfo info, IBinder resultTo, Bundle options, String resultWho, int requestCode, int userId) {
        try {
            return getActivityManager().startActivity(intent, info, resultTo, options, resultWho, requestCode, userId);
        } catch (RemoteException e) {
            return ClientErrorHandler.handle(e);
        }
    }

    public void appDoneExecuting2() {
        try {
            getActivityManager().appDoneExecuting();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the caller's binder, or null when no caller interface is given.
     */
    public ComponentName startService2(IInterface caller, Intent service, String resolvedType, int userId) {
        try {
            return getActivityManager().startService(caller != null ? caller.asBinder() : null, service,
                    resolvedType, userId);
        } catch (RemoteException e) {
            return ClientErrorHandler.handle(e);
        }
    }

    /**
     * Wraps the app's ServiceConnection in an IServiceConnection delegate kept by
     * ServiceConnectionDelegate for this context and flags. It then binds with no caller, token or
     * resolved type and user id 0; unbindServiceDelegate removes the same delegate to unbind.
     */
    public int bindServiceDelegate(Context context, Intent intent, ServiceConnection conn, int flags) {
        try {
            IServiceConnection delegate = com.multi.appspace.runtime.client.hook.secondary.ServiceConnectionDelegate.getDelegate(context, conn, flags);
            return getActivityManager().bindService(null, null, intent, null, delegate, flags, 0);
        } catch (RemoteException e) {
            return ClientErrorHandler.handle(e);
        }
    }

    /**
     * Sends the calling uid from RuntimeUserHandle, not a caller-supplied user id.
     */
    public int stopService2(IInterface caller, Intent service, String resolvedType) {
        try {
            return getActivityManager().stopService(caller != null ? caller.asBinder() : null, service,
                    resolvedType, RuntimeUserHandle.getCallingUid());
        } catch (RemoteException e) {
            return ClientErrorHandler.handle(e);
        }
    }

    /**
     * Unlike bindServiceDelegate, the caller supplies the IServiceConnection, caller and token
     * binders and userId directly.
     */
    public int bindService2(IBinder caller, IBinder token, Intent service, String resolvedType, IServiceConnection conn, int flags, int userId) {
        try {
            return getActivityManager().bindService(caller, token, service, resolvedType, conn, flags, userId);
        } catch (RemoteException e) {
            return ClientErrorHandler.handle(e);
        }
    }

    public boolean stopServiceToken2(ComponentName componentName, IBinder token, int startId) {
        try {
            return getActivityManager().stopServiceToken(componentName, token, startId, RuntimeUserHandle.getCallingUid());
        } catch (RemoteException e) {
            return ClientErrorHandler.handle(e);
        }
    }

    public int bindServiceWithTempProcessAnchor2(android.os.IBinder caller, android.os.IBinder targetToken, android.os.IBinder anchor, android.content.Intent service, String resolvedType, android.app.IServiceConnection conn, int flags, int userId) throws RemoteException {
        return getActivityManager().bindServiceWithTempProcessAnchor(caller, targetToken, anchor, service, resolvedType, conn, flags, userId);
    }

    /**
     * doRebind is passed through with the token and intent; a failure is only printed.
     */
    public void unbindFinished2(IBinder token, Intent intent, boolean doRebind) {
        try {
            getActivityManager().unbindFinished(token, intent, doRebind, RuntimeUserHandle.getCallingUid());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void broadcastFinish2(BroadcastResult broadcastResult) {
        try {
            getActivityManager().broadcastFinish(broadcastResult);
        } catch (RemoteException e) {
            ClientErrorHandler.handle(e);
        }
    }

    public boolean unbindService2(IServiceConnection conn) {
        try {
            return getActivityManager().unbindService(conn, RuntimeUserHandle.getCallingUid());
        } catch (RemoteException e) {
            return ClientErrorHandler.handle(e);
        }
    }

    /**
     * Walks up from the token's activity to its top-level parent and, if that
     * activity has not finished yet, dispatches its result and marks it finished.
     */
    public void finishActivityTree(IBinder token) {
        // Does nothing for a null token or a token with no local record.
        ActivityRecord record = getActivityRecord(token);
        if (record == null) {
            return;
        }

        // Follows mParent links reflectively until it reaches an activity with no parent; the
        // result below is read from that top activity but dispatched under the original token.
        Activity topActivity = record.activity;
        while (true) {
            Activity parent = apprefs.ActivityFields.mParent.get(topActivity);
            if (parent == null) {
                break;
            }
            topActivity = parent;
        }

        if (!apprefs.ActivityFields.mFinished.get(topActivity)) {
            resultdispatch.ActivityResultDispatcher.dispatch(token, apprefs.ActivityFields.mResultCode.get(topActivity), apprefs.ActivityFields.mResultData.get(topActivity));
            // Setting mFinished after dispatching means a second call for the same tree dispatches
            // nothing.
            apprefs.ActivityFields.mFinished.set(topActivity, true);
        }
    }

    /**
     * Removes the delegate that bindServiceDelegate created for this context and connection, then
     * unbinds it on the server with the calling uid.
     */
    public boolean unbindServiceDelegate(Context context, ServiceConnection conn) {
        try {
            IServiceConnection delegate = ServiceConnectionDelegate.removeDelegate(context, conn);
            return getActivityManager().unbindService(delegate, RuntimeUserHandle.getCallingUid());
        } catch (RemoteException e) {
            return ClientErrorHandler.handle(e);
        }
    }

    public void unregisterProcessObserver2(IProcessObserver observer) {
        try {
            getActivityManager().unregisterProcessObserver(observer);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Like the other token queries below, the server resolves the token under the calling uid.
     */
    public ComponentName getActivityClassForToken2(IBinder token) {
        try {
            return getActivityManager().getActivityClassForToken(RuntimeUserHandle.getCallingUid(), token);
        } catch (RemoteException e) {
            return ClientErrorHandler.handle(e);
        }
    }

    /**
     * A null token yields null without a map lookup; otherwise the result is the record stored by
     * onActivityCreated2, or null once onActivityDestroyed2 has removed it.
     */
    public ActivityRecord getActivityRecord(IBinder token) {
        synchronized (activityRecords) {
            return token == null ? null : activityRecords.get(token);
        }
    }

    public String getAppProcessName2(int pid) {
        try {
            return getActivityManager().getAppProcessName(pid);
        } catch (RemoteException e) {
            return ClientErrorHandler.handle(e);
        }
    }

    public ComponentName getCallingActivity2(IBinder token) {
        try {
            return getActivityManager().getCallingActivity(RuntimeUserHandle.getCallingUid(), token);
        } catch (RemoteException e) {
            return ClientErrorHandler.handle(e);
        }
    }

    public String getCallingPackage2(IBinder token) {
        try {
            return getActivityManager().getCallingPackage(RuntimeUserHandle.getCallingUid(), token);
        } catch (RemoteException e) {
            return ClientErrorHandler.handle(e);
        }
    }

    public String getInitialPackage2(int pid) {
        try {
            return getActivityManager().getInitialPackage(pid);
        } catch (RemoteException e) {
            return ClientErrorHandler.handle(e);
        }
    }

    public String getPackageForIntentSender2(IBinder pendingIntent) {
        try {
            return getActivityManager().getPackageForIntentSender(pendingIntent);
        } catch (RemoteException e) {
            return ClientErrorHandler.handle(e);
        }
    }

    public String getPackageForToken2(IBinder token) {
        try {
            return getActivityManager().getPackageForToken(RuntimeUserHandle.getCallingUid(), token);
        } catch (RemoteException e) {
            return ClientErrorHandler.handle(e);
        }
    }

    public ClientRecord getPendingIntent2(android.os.IBinder who) throws RemoteException {
        return getActivityManager().getPendingIntent(who);
    }

    public List<String> getProcessPkgList2(int pid) {
        try {
            return getActivityManager().getProcessPkgList(pid);
        } catch (RemoteException e) {
            return ClientErrorHandler.handle(e);
        }
    }

    /**
     * Reads the field once, so both checks see the same proxy.
     */
    public IActivityManager getActivityManager() {
        IInterface manager = activityManager;
        // && binds tighter than ||, so the server-process check applies only to the dead-binder
        // case. Example: in an app process, a cached proxy whose pingBinder returns false leads to
        // a new lookup, while in the server process the same proxy is kept.
        if (manager == null || !manager.asBinder().pingBinder() && !SpaceRuntime.get().isServerProcess()) {
            synchronized (ActivityManagerClient.class) {
                activityManager = IpcCast.cast(IActivityManager.class, createActivityManagerProxy());
            }
        }
        return activityManager;
    }

    /**
     * maxNum and flags are passed through with the calling uid; the result is the server's
     * HParceledListSlice.
     */
    public HParceledListSlice getServices2(int maxNum, int flags) {
        try {
            return getActivityManager().getServices(maxNum, flags, RuntimeUserHandle.getCallingUid());
        } catch (RemoteException e) {
            return ClientErrorHandler.handle(e);
        }
    }

    public int getSystemPid2() {
        try {
            return getActivityManager().getSystemPid();
        } catch (RemoteException e) {
            return ClientErrorHandler.handle(e);
        }
    }

    public TaskDescriptor getTaskInfo2(int taskId) {
        try {
            return getActivityManager().getTaskInfo(taskId);
        } catch (RemoteException e) {
            return ClientErrorHandler.handle(e);
        }
    }

    public int getUidByPid2(int pid) {
        try {
            return getActivityManager().getUidByPid(pid);
        } catch (RemoteException e) {
            return ClientErrorHandler.handle(e);
        }
    }

    /**
     * A failure to report the crash is only printed.
     */
    public void handleApplicationCrash2() {
        try {
            getActivityManager().handleApplicationCrash();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
