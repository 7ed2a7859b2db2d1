package com.multi.appspace.runtime.server;

import android.app.IServiceConnection;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ProviderInfo;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.multi.appspace.runtime.remote.BadgeChangeInfo;
import com.multi.appspace.runtime.remote.BroadcastResult;
import com.multi.appspace.runtime.remote.ClientRecord;
import com.multi.appspace.runtime.remote.HParceledListSlice;
import com.multi.appspace.runtime.remote.TaskDescriptor;
import com.multi.appspace.runtime.server.interfaces.IProcessObserver;

/**
 * The runtime's activity manager, published by the server under the name "activity". Guest
 * processes report their activities, services and processes to it and ask it to start, bind
 * and kill. Calls on a token also carry the caller's runtime uid ("cuid").
 */
interface IActivityManager {
    int initProcess(String processName, String packageName, int userId);

    boolean isAppPid(int pid);

    boolean isAppProcess(String processName);

    boolean isAppRunning(String packageName, int userId);

    boolean isVAServiceToken(IBinder token);

    void killAllApps();

    void killAppByPkg(String pkg, int userId);

    void killApplicationProcess(String processName, int uid);

    void notifyBadgerChange(in BadgeChangeInfo info);

    void onActivityCreated(in ComponentName component, in ComponentName caller, IBinder token,
            in Intent intent, String affinity, int taskId, int launchMode, int flags);

    boolean onActivityDestroyed(int cuid, IBinder token);

    void onActivityResumed(int cuid, IBinder token);

    IBinder peekService(in Intent service, String resolvedType, int cuid);

    Bundle prepareTempProcessAnchor(IBinder targetToken, in Intent serviceIntent,
            long appAnchorToken, String anchorKey, int userId);

    void processRestarted(String packageName, String processName, int userId);

    void publishService(IBinder token, in Intent intent, IBinder service, int cuid);

    void registerProcessObserver(IProcessObserver observer);

    void releaseTempProcessAnchor(IBinder anchor);

    void removePendingIntent(IBinder who);

    void reportTempProcessAnchor(IBinder anchor, int pid, in Bundle reason,
            in ResultReceiver resultReceiver);

    void serviceDoneExecuting(IBinder token, int type, int startId, int res, int cuid);

    void setServiceForeground(in ComponentName componentName, IBinder token, int id,
            in Notification notification, boolean removeNotification, int cuid);

    int startActivities(in Intent[] intents, in String[] resolvedTypes, IBinder resultTo,
            in Bundle options, int userId);

    IBinder acquireProviderClient(int userId, in ProviderInfo info);

    void addPendingIntent(IBinder pendingIntent, String packageName);

    int startActivity(in Intent intent, in ActivityInfo info, IBinder resultTo, in Bundle options,
            String resultWho, int requestCode, int userId);

    void appDoneExecuting();

    ComponentName startService(IBinder caller, in Intent service, String resolvedType, int userId);

    int bindService(IBinder caller, IBinder token, in Intent service, String resolvedType,
            IServiceConnection connection, int flags, int userId);

    int stopService(IBinder caller, in Intent service, String resolvedType, int cuid);

    boolean stopServiceToken(in ComponentName componentName, IBinder token, int startId, int cuid);

    int bindServiceWithTempProcessAnchor(IBinder caller, IBinder targetToken, IBinder anchor,
            in Intent service, String resolvedType, IServiceConnection connection, int flags,
            int userId);

    void unbindFinished(IBinder token, in Intent intent, boolean doRebind, int cuid);

    void broadcastFinish(in BroadcastResult result);

    boolean unbindService(IServiceConnection connection, int cuid);

    void unregisterProcessObserver(IProcessObserver observer);

    ComponentName getActivityClassForToken(int cuid, IBinder token);

    String getAppProcessName(int pid);

    ComponentName getCallingActivity(int cuid, IBinder token);

    String getCallingPackage(int cuid, IBinder token);

    String getInitialPackage(int pid);

    String getPackageForIntentSender(IBinder pendingIntent);

    String getPackageForToken(int cuid, IBinder token);

    ClientRecord getPendingIntent(IBinder who);

    List<String> getProcessPkgList(int pid);

    HParceledListSlice getServices(int maxNum, int flags, int cuid);

    int getSystemPid();

    TaskDescriptor getTaskInfo(int taskId);

    int getUidByPid(int pid);

    void handleApplicationCrash();
}
