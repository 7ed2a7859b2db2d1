package com.multi.appspace.runtime.server.am;

import android.app.IServiceConnection;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageParser;
import android.content.pm.ProviderInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteCallbackList;
import android.os.ResultReceiver;
import android.os.SystemClock;

import com.multi.appspace.runtime.client.ipc.ContentCallHelper;
import com.multi.appspace.runtime.client.stub.StubAuthorityResolver;
import com.multi.appspace.runtime.client.stub.StubContentProvider;
import com.multi.appspace.runtime.helper.utils.LogHelper;
import com.multi.appspace.runtime.remote.BadgeChangeInfo;
import com.multi.appspace.runtime.remote.BroadcastResult;
import com.multi.appspace.runtime.remote.ClientRecord;
import com.multi.appspace.runtime.remote.HParceledListSlice;
import com.multi.appspace.runtime.remote.InstalledPackage;
import com.multi.appspace.runtime.remote.StubActivityRecord;
import com.multi.appspace.runtime.remote.TaskDescriptor;
import com.multi.appspace.runtime.server.IActivityManager;
import com.multi.appspace.runtime.server.interfaces.IProcessObserver;
import com.multi.appspace.runtime.server.memory.ProcessMemoryDiagnosticsBrokerService;
import com.multi.appspace.runtime.server.pm.HAppManagerService;
import com.multi.appspace.runtime.server.pm.HPackageManagerService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.runtime.protocol.RuntimeProtocol;

/**
 * Activity manager of the runtime server, registered as "activity". Created by
 * {@link #systemReady(Context)} when the server starts. It keeps the guest processes, each in one
 * of the stub process slots "<host>:p0".."<host>:p49", and the guest activities they report.
 * A guest activity is started as the stub activity of its process's slot, through the main
 * process's StubActivityRelayReceiver; a guest receiver gets its broadcasts through the slot's
 * stub receiver, and a guest provider is installed through the slot's stub provider.
 */
public class HActivityManagerService extends IActivityManager.Stub {
    private static final String TAG = "HActivityManagerService";
    private static final int MAX_PROCESSES = 50;
    /** Uids per user, as in OsUtils. */
    private static final int PER_USER_RANGE = 100000;
    private static final String STUB_ACTIVITY =
            "com.multi.appspace.runtime.client.stub.StubExcludeFromRecentActivity$C";
    private static final int START_SUCCESS = 0;
    private static final int START_FAILED = -1;
    private static HActivityManagerService instance;

    private final Context context;
    private HAppManagerService appManager;
    private final List<ProcessRecord> processes = new ArrayList<>();
    private final Map<IBinder, ActivityRecord> activities = new HashMap<>();
    private final Map<Integer, TaskRecord> tasks = new HashMap<>();
    private final RemoteCallbackList<IProcessObserver> processObservers = new RemoteCallbackList<>();

    private HActivityManagerService(Context context) {
        this.context = context;
    }

    /** Creates the service once; later calls keep the first instance. */
    public static synchronized void systemReady(Context context) {
        if (instance == null) {
            instance = new HActivityManagerService(context.getApplicationContext());
        }
    }

    /** Returns the service, or null before {@link #systemReady(Context)}. */
    public static synchronized HActivityManagerService get() {
        return instance;
    }

    void setAppManager(HAppManagerService appManager) {
        this.appManager = appManager;
    }

    // The app and package services are asked before this service's lock is taken: the app
    // service calls killAppByPkg under its own lock.

    /**
     * Finds or starts the record of a guest process and gives its slot; -1 when the package is
     * not installed or every slot is taken. The calling process is attached to a record that has
     * no pid yet.
     */
    @Override
    public int initProcess(String processName, String packageName, int userId) {
        InstalledPackage pkg = appManager.getInstalledPackage(packageName);
        if (pkg == null) {
            return -1;
        }
        synchronized (this) {
            ProcessRecord record = findOrStartProcess(pkg, processName, userId);
            if (record == null) {
                return -1;
            }
            if (record.pid == 0) {
                attach(record, Binder.getCallingPid());
            }
            return record.vpid;
        }
    }

    /** A guest process that Android started again tells it runs: it becomes its record's pid. */
    @Override
    public void processRestarted(String packageName, String processName, int userId) {
        InstalledPackage pkg = appManager.getInstalledPackage(packageName);
        if (pkg == null) {
            return;
        }
        synchronized (this) {
            ProcessRecord record = findOrStartProcess(pkg, processName, userId);
            if (record != null && record.pid != Binder.getCallingPid()) {
                attach(record, Binder.getCallingPid());
            }
        }
    }

    private ProcessRecord findOrStartProcess(InstalledPackage pkg, String processName, int userId) {
        String name = processName != null ? processName : pkg.packageName;
        boolean[] used = new boolean[MAX_PROCESSES];
        for (ProcessRecord record : processes) {
            if (record.processName.equals(name) && record.userId == userId) {
                return record;
            }
            used[record.vpid] = true;
        }
        int vpid = 0;
        while (vpid < MAX_PROCESSES && used[vpid]) {
            vpid++;
        }
        if (vpid == MAX_PROCESSES) {
            LogHelper.w(TAG, "no free process slot for " + name);
            return null;
        }
        ProcessRecord record = new ProcessRecord(pkg.packageName, name, userId, vpid,
                userId * PER_USER_RANGE + pkg.appId,
                ProcessMemoryDiagnosticsBrokerService.newProcessLaunchToken());
        processes.add(record);
        ProcessMemoryDiagnosticsBrokerService diagnostics = ProcessMemoryDiagnosticsBrokerService.get();
        if (diagnostics != null) {
            diagnostics.noteServerProcessLaunch(record.launchToken, context.getPackageName(),
                    userId, record.vuid, vpid, record.packageName, name,
                    System.currentTimeMillis(), SystemClock.elapsedRealtime(),
                    SystemClock.uptimeMillis());
        }
        return record;
    }

    private void attach(ProcessRecord record, int pid) {
        record.pid = pid;
        ProcessMemoryDiagnosticsBrokerService diagnostics = ProcessMemoryDiagnosticsBrokerService.get();
        if (diagnostics != null) {
            diagnostics.noteServerProcessAttached(record.launchToken, pid, record.packageName,
                    System.currentTimeMillis(), SystemClock.elapsedRealtime());
        }
    }

    private ProcessRecord findProcess(int pid) {
        for (ProcessRecord record : processes) {
            if (record.pid == pid && pid != 0) {
                return record;
            }
        }
        return null;
    }

    @Override
    public synchronized boolean isAppRunning(String packageName, int userId) {
        for (ProcessRecord record : processes) {
            if (record.packageName.equals(packageName) && record.userId == userId && record.pid != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized boolean isAppProcess(String processName) {
        for (ProcessRecord record : processes) {
            if (record.processName.equals(processName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized boolean isAppPid(int pid) {
        return findProcess(pid) != null;
    }

    @Override
    public synchronized String getAppProcessName(int pid) {
        ProcessRecord record = findProcess(pid);
        return record != null ? record.processName : null;
    }

    @Override
    public synchronized int getUidByPid(int pid) {
        ProcessRecord record = findProcess(pid);
        return record != null ? record.vuid : -1;
    }

    /** The slot of the guest process with this pid, -1 when none; the job service asks it. */
    public synchronized int getVpidByPid(int pid) {
        ProcessRecord record = findProcess(pid);
        return record != null ? record.vpid : -1;
    }

    @Override
    public synchronized List<String> getProcessPkgList(int pid) {
        ProcessRecord record = findProcess(pid);
        return record != null ? new ArrayList<>(record.pkgList) : new ArrayList<>();
    }

    @Override
    public int getSystemPid() {
        return Process.myPid();
    }

    @Override
    public synchronized String getInitialPackage(int pid) {
        ProcessRecord record = findProcess(pid);
        return record != null ? record.packageName : null;
    }

    @Override
    public synchronized void killAppByPkg(String pkg, int userId) {
        for (ProcessRecord record : new ArrayList<>(processes)) {
            if (record.packageName.equals(pkg) && record.userId == userId) {
                kill(record);
            }
        }
    }

    @Override
    public synchronized void killAllApps() {
        for (ProcessRecord record : new ArrayList<>(processes)) {
            kill(record);
        }
    }

    /** uid is an app id: the processes of that name of the app in every user. */
    @Override
    public synchronized void killApplicationProcess(String processName, int uid) {
        for (ProcessRecord record : new ArrayList<>(processes)) {
            if (record.processName.equals(processName) && record.vuid % PER_USER_RANGE == uid) {
                kill(record);
            }
        }
    }

    /** Drops the record and its activities, and ends the process unless it is this one. */
    private void kill(ProcessRecord record) {
        processes.remove(record);
        if (record.pid != 0 && record.pid != Process.myPid()) {
            Process.killProcess(record.pid);
        }
        Iterator<ActivityRecord> it = activities.values().iterator();
        while (it.hasNext()) {
            ActivityRecord activity = it.next();
            if (activity.process == record) {
                it.remove();
                removeFromTask(activity);
            }
        }
        ProcessMemoryDiagnosticsBrokerService diagnostics = ProcessMemoryDiagnosticsBrokerService.get();
        if (diagnostics != null) {
            diagnostics.noteServerProcessDied(record.launchToken, record.pid, "killed",
                    System.currentTimeMillis(), SystemClock.elapsedRealtime());
        }
        // The exit-info collector's sink reads the first value as the pid whose exit it looks for.
        EventLogger.log(record.pid, record.processName, record.pid, record.vuid);
    }

    @Override
    public void registerProcessObserver(IProcessObserver observer) {
        processObservers.register(observer);
    }

    @Override
    public void unregisterProcessObserver(IProcessObserver observer) {
        processObservers.unregister(observer);
    }

    /**
     * Starts a guest activity (info resolved from the intent when null) as the stub activity of
     * its process's slot. The activity record of resultTo, when known, becomes its caller.
     */
    @Override
    public int startActivity(Intent intent, ActivityInfo info, IBinder resultTo, Bundle options,
                             String resultWho, int requestCode, int userId) {
        if (info == null) {
            info = HPackageManagerService.get().resolveActivityInfo(intent, userId);
        }
        if (info == null) {
            return START_FAILED;
        }
        InstalledPackage pkg = appManager.getInstalledPackage(info.packageName);
        if (pkg == null) {
            return START_FAILED;
        }
        String host = context.getPackageName();
        Intent stubIntent = new Intent();
        synchronized (this) {
            ProcessRecord process = findOrStartProcess(pkg, info.processName, userId);
            if (process == null) {
                return START_FAILED;
            }
            ActivityRecord from = resultTo != null ? activities.get(resultTo) : null;
            // The launch token lets the guest process name itself to the diagnostics broker.
            Intent guestIntent = new Intent(intent)
                    .setComponent(new ComponentName(info.packageName, info.name))
                    .putExtra(RuntimeProtocol.EXTRA_PROCESS_LAUNCH_TOKEN, process.launchToken);
            stubIntent.setComponent(new ComponentName(host, STUB_ACTIVITY + process.vpid))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            new StubActivityRecord(guestIntent, info, from != null ? from.component : null, userId)
                    .saveToIntent(stubIntent);
        }
        context.sendBroadcast(new Intent(RuntimeProtocol.buildStartStubActivityAction(host))
                .setPackage(host).putExtra(RuntimeProtocol.EXTRA_STUB_INTENT, stubIntent));
        return START_SUCCESS;
    }

    /** Each intent resolves by its own type; resolvedTypes is not used. */
    @Override
    public int startActivities(Intent[] intents, String[] resolvedTypes, IBinder resultTo,
                               Bundle options, int userId) {
        int result = START_SUCCESS;
        for (Intent intent : intents) {
            result = startActivity(intent, null, resultTo, options, null, 0, userId);
            if (result < 0) {
                break;
            }
        }
        return result;
    }

    /** Records an activity that a guest process created, in the task of taskId. */
    @Override
    public synchronized void onActivityCreated(ComponentName component, ComponentName caller,
                                               IBinder token, Intent intent, String affinity,
                                               int taskId, int launchMode, int flags) {
        ProcessRecord process = findProcess(Binder.getCallingPid());
        int userId = process != null ? process.userId : 0;
        ActivityRecord old = activities.remove(token);
        if (old != null) {
            removeFromTask(old);
        }
        ActivityRecord record = new ActivityRecord(component, caller, token, intent, userId,
                taskId, process);
        TaskRecord task = tasks.get(taskId);
        if (task == null) {
            task = new TaskRecord(userId, taskId, affinity, intent);
            tasks.put(taskId, task);
        }
        task.entries.add(record);
        activities.put(token, record);
    }

    @Override
    public synchronized void onActivityResumed(int cuid, IBinder token) {
        ActivityRecord record = activities.get(token);
        if (record != null) {
            record.ready = true;
        }
    }

    @Override
    public synchronized boolean onActivityDestroyed(int cuid, IBinder token) {
        ActivityRecord record = activities.remove(token);
        if (record == null) {
            return false;
        }
        removeFromTask(record);
        return true;
    }

    private void removeFromTask(ActivityRecord record) {
        TaskRecord task = tasks.get(record.taskId);
        if (task != null) {
            task.entries.remove(record);
            if (task.entries.isEmpty()) {
                tasks.remove(record.taskId);
            }
        }
    }

    @Override
    public synchronized ComponentName getCallingActivity(int cuid, IBinder token) {
        ActivityRecord record = activities.get(token);
        return record != null ? record.caller : null;
    }

    @Override
    public synchronized String getCallingPackage(int cuid, IBinder token) {
        ActivityRecord record = activities.get(token);
        return record != null && record.caller != null ? record.caller.getPackageName() : null;
    }

    @Override
    public synchronized String getPackageForToken(int cuid, IBinder token) {
        ActivityRecord record = activities.get(token);
        return record != null ? record.component.getPackageName() : null;
    }

    @Override
    public synchronized ComponentName getActivityClassForToken(int cuid, IBinder token) {
        ActivityRecord record = activities.get(token);
        return record != null ? record.component : null;
    }

    @Override
    public synchronized TaskDescriptor getTaskInfo(int taskId) {
        TaskRecord task = tasks.get(taskId);
        return task != null ? task.buildDescriptor() : null;
    }

    // Broadcasts, providers, pending intents and badges. A guest's broadcast goes out as one of
    // the host (ActivityUtils.toBroadcastIntent): under the component action of its receiver when
    // explicit, else under the protected prefix and its action, with the guest intent and user
    // inside. Each receiver of the installed guests' manifests is registered here under those
    // actions, and what it gets goes to the stub receiver of its guest process's slot, in ":pN".
    // An ordered broadcast waits for the guest receiver's result, which the stub sends back
    // (broadcastFinish).

    private static final String STUB_RECEIVER = "com.multi.appspace.runtime.client.stub.StubReceiver$C";
    /** The guest receivers registered for each package, and the ordered broadcasts they hold. */
    private final Map<String, List<BroadcastReceiver>> receivers = new HashMap<>();
    private final Map<Integer, BroadcastReceiver.PendingResult> pendingBroadcasts = new HashMap<>();
    private int lastBroadcastToken;
    /** Guests' pending intents: each sender's binder with the package that made it. */
    private final BinderRegistry pendingIntents = new BinderRegistry();

    /**
     * The slot of the guest process that a component runs in, started when it has none; -1 when
     * its package is not installed or every slot is taken.
     */
    private int slotOf(ComponentInfo info, int userId) {
        InstalledPackage pkg = appManager.getInstalledPackage(info.packageName);
        if (pkg == null) {
            return -1;
        }
        synchronized (this) {
            ProcessRecord process = findOrStartProcess(pkg, info.processName, userId);
            return process != null ? process.vpid : -1;
        }
    }

    /**
     * Registers the receivers of an installed package's manifest in place of those it had;
     * with a null manifest (the package removed) none.
     */
    public synchronized void registerReceivers(String packageName, PackageParser.Package pkg) {
        List<BroadcastReceiver> old = receivers.remove(packageName);
        for (BroadcastReceiver relay : old != null ? old : new ArrayList<BroadcastReceiver>()) {
            context.unregisterReceiver(relay);
        }
        if (pkg == null) {
            return;
        }
        String host = context.getPackageName();
        List<BroadcastReceiver> relays = new ArrayList<>();
        for (PackageParser.Activity receiver : pkg.receivers) {
            IntentFilter filter = new IntentFilter(
                    RuntimeProtocol.buildComponentAction(host, packageName, receiver.className));
            for (PackageParser.ActivityIntentInfo intentInfo : receiver.intents) {
                for (int i = 0; i < intentInfo.countActions(); i++) {
                    filter.addAction(RuntimeProtocol.buildProtectedAction(host) + intentInfo.getAction(i));
                }
            }
            BroadcastReceiver relay = new ReceiverRelay(receiver.info);
            context.registerReceiver(relay, filter);
            relays.add(relay);
        }
        receivers.put(packageName, relays);
    }

    /** One guest receiver, registered under the host's actions for it. */
    private final class ReceiverRelay extends BroadcastReceiver {
        private final ActivityInfo info;

        ReceiverRelay(ActivityInfo info) {
            this.info = info;
        }

        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            intent.setExtrasClassLoader(HActivityManagerService.class.getClassLoader());
            Intent guestIntent = intent.getParcelableExtra(RuntimeProtocol.EXTRA_INTENT);
            int vpid = guestIntent != null
                    ? slotOf(info, intent.getIntExtra(RuntimeProtocol.EXTRA_USER_ID, 0)) : -1;
            if (vpid < 0) {
                return;
            }
            // As Android does for a manifest receiver, the intent names the receiver.
            Intent stub = new Intent().setClassName(context.getPackageName(), STUB_RECEIVER + vpid)
                    .putExtra(RuntimeProtocol.EXTRA_INTENT, new Intent(guestIntent)
                            .setComponent(new ComponentName(info.packageName, info.name)))
                    .putExtra(RuntimeProtocol.EXTRA_INFO, info);
            if (!isOrderedBroadcast()) {
                context.sendBroadcast(stub);
                return;
            }
            PendingResult pending = goAsync();
            synchronized (HActivityManagerService.this) {
                pendingBroadcasts.put(++lastBroadcastToken, pending);
                stub.putExtra(BroadcastResult.EXTRA_TOKEN, lastBroadcastToken);
            }
            context.sendOrderedBroadcast(stub, null, null, null, pending.getResultCode(),
                    pending.getResultData(), pending.getResultExtras(false));
        }
    }

    // Services, the temporary process anchor and crashes are not served yet: these give neutral
    // answers.

    @Override
    public boolean isVAServiceToken(IBinder token) {
        return false;
    }

    /** Passes a guest's badge change on to the host, as its badger-change broadcast. */
    @Override
    public void notifyBadgerChange(BadgeChangeInfo info) {
        String host = context.getPackageName();
        context.sendBroadcast(new Intent(RuntimeProtocol.buildBadgerChangeAction(host)).setPackage(host)
                .putExtra(RuntimeProtocol.EXTRA_PACKAGE, info.packageName)
                .putExtra(RuntimeProtocol.EXTRA_USER_ID, info.userId)
                .putExtra(BadgeChangeInfo.EXTRA_BADGE_COUNT, info.badgeCount));
    }

    @Override
    public IBinder peekService(Intent service, String resolvedType, int cuid) {
        return null;
    }

    @Override
    public Bundle prepareTempProcessAnchor(IBinder targetToken, Intent serviceIntent,
                                           long appAnchorToken, String anchorKey, int userId) {
        return null;
    }

    @Override
    public void publishService(IBinder token, Intent intent, IBinder service, int cuid) {
    }

    @Override
    public void releaseTempProcessAnchor(IBinder anchor) {
    }

    @Override
    public void removePendingIntent(IBinder who) {
        pendingIntents.unregister(who);
    }

    @Override
    public void reportTempProcessAnchor(IBinder anchor, int pid, Bundle reason,
                                        ResultReceiver resultReceiver) {
    }

    @Override
    public void serviceDoneExecuting(IBinder token, int type, int startId, int res, int cuid) {
    }

    @Override
    public void setServiceForeground(ComponentName componentName, IBinder token, int id,
                                     Notification notification, boolean removeNotification,
                                     int cuid) {
    }

    /**
     * The guest provider, installed in its guest's process by the stub provider of the process's
     * slot; null when it can't be had there.
     */
    @Override
    public IBinder acquireProviderClient(int userId, ProviderInfo info) {
        int vpid = slotOf(info, userId);
        if (vpid < 0) {
            return null;
        }
        Bundle extras = new Bundle();
        extras.putParcelable(RuntimeProtocol.EXTRA_INFO, info);
        Bundle reply = ContentCallHelper.call(StubAuthorityResolver.getAuthority(vpid), context,
                StubContentProvider.METHOD_ACQUIRE_PROVIDER, null, extras);
        return reply != null ? reply.getBinder(RuntimeProtocol.EXTRA_BINDER) : null;
    }

    /** A guest's pending intent, made for the stub pending component that delivers it. */
    @Override
    public void addPendingIntent(IBinder pendingIntent, String packageName) {
        pendingIntents.register(pendingIntent, packageName);
    }

    @Override
    public void appDoneExecuting() {
    }

    @Override
    public ComponentName startService(IBinder caller, Intent service, String resolvedType,
                                      int userId) {
        return null;
    }

    @Override
    public int bindService(IBinder caller, IBinder token, Intent service, String resolvedType,
                           IServiceConnection connection, int flags, int userId) {
        return 0;
    }

    @Override
    public int stopService(IBinder caller, Intent service, String resolvedType, int cuid) {
        return 0;
    }

    @Override
    public boolean stopServiceToken(ComponentName componentName, IBinder token, int startId,
                                    int cuid) {
        return false;
    }

    @Override
    public int bindServiceWithTempProcessAnchor(IBinder caller, IBinder targetToken,
                                                IBinder anchor, Intent service,
                                                String resolvedType,
                                                IServiceConnection connection, int flags,
                                                int userId) {
        return 0;
    }

    @Override
    public void unbindFinished(IBinder token, Intent intent, boolean doRebind, int cuid) {
    }

    /** A guest receiver finished an ordered broadcast: its sender gets the result. */
    @Override
    public void broadcastFinish(BroadcastResult result) {
        BroadcastReceiver.PendingResult pending;
        synchronized (this) {
            pending = pendingBroadcasts.remove(result.token);
        }
        if (pending == null) {
            return;
        }
        pending.setResult(result.resultCode, result.resultData, result.resultExtras);
        if (result.abort) {
            pending.abortBroadcast();
        }
        pending.finish();
    }

    @Override
    public boolean unbindService(IServiceConnection connection, int cuid) {
        return false;
    }

    @Override
    public String getPackageForIntentSender(IBinder pendingIntent) {
        ClientRecord record = pendingIntents.find(pendingIntent);
        return record != null ? record.processName : null;
    }

    /** The pending intent's record: its binder, with the package that made it as the name. */
    @Override
    public ClientRecord getPendingIntent(IBinder who) {
        return pendingIntents.find(who);
    }

    @Override
    public HParceledListSlice getServices(int maxNum, int flags, int cuid) {
        return new HParceledListSlice(new ArrayList<>());
    }

    @Override
    public void handleApplicationCrash() {
    }
}
