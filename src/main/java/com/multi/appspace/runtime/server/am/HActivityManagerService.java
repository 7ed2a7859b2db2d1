package com.multi.appspace.runtime.server.am;

import android.app.ActivityManager;
import android.app.IServiceConnection;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageParser;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.Process;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.os.SystemClock;

import com.multi.appspace.runtime.client.ipc.ContentCallHelper;
import com.multi.appspace.runtime.client.stub.StubAuthorityResolver;
import com.multi.appspace.runtime.client.stub.StubContentProvider;
import com.multi.appspace.runtime.client.stub.StubService;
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
import com.multi.appspace.runtime.server.notification.NotificationHandler;
import com.multi.appspace.runtime.server.pm.HAppManagerService;
import com.multi.appspace.runtime.server.pm.HPackageManagerService;
import com.multi.appspace.runtime.server.secondary.BinderDelegateService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.runtime.protocol.AnchorProtocol;
import app.runtime.protocol.RuntimeProtocol;

/**
 * Activity manager of the runtime server, registered as "activity". Created by
 * {@link #systemReady(Context)} when the server starts. It keeps the guest processes, each in one
 * of the stub process slots "<host>:p0".."<host>:p49", and the guest activities they report.
 * A guest activity is started as the stub activity of its process's slot, through the main
 * process's StubActivityRelayReceiver; a guest service runs in the stub service of its process's
 * slot, which gets each of the service's callbacks as a start command; a guest receiver gets its
 * broadcasts through the slot's stub receiver, and a guest provider is installed through its stub
 * provider. A temp-process anchor holds a slot for a client that binds a service of that slot's
 * process.
 */
public class HActivityManagerService extends IActivityManager.Stub {
    private static final String TAG = "HActivityManagerService";
    private static final int MAX_PROCESSES = 50;
    /** Uids per user, as in OsUtils. */
    private static final int PER_USER_RANGE = 100000;
    private static final String STUB_ACTIVITY =
            "com.multi.appspace.runtime.client.stub.StubExcludeFromRecentActivity$C";
    private static final String STUB_SERVICE =
            "com.multi.appspace.runtime.client.stub.StubService$C";
    private static final int START_SUCCESS = 0;
    private static final int START_FAILED = -1;
    private static HActivityManagerService instance;

    private final Context context;
    private HAppManagerService appManager;
    private final List<ProcessRecord> processes = new ArrayList<>();
    private final Map<IBinder, ActivityRecord> activities = new HashMap<>();
    private final Map<Integer, TaskRecord> tasks = new HashMap<>();
    private final RemoteCallbackList<IProcessObserver> processObservers = new RemoteCallbackList<>();
    private final List<ServiceRecord> services = new ArrayList<>();
    /** The prepared temp-process anchors by ticket; each is its own ticket. */
    private final Map<IBinder, Anchor> anchors = new HashMap<>();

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
            ProcessRecord record = findOrStartProcess(pkg, processName, userId, -1);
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
            ProcessRecord record = findOrStartProcess(pkg, processName, userId, -1);
            if (record != null && record.pid != Binder.getCallingPid()) {
                attach(record, Binder.getCallingPid());
            }
        }
    }

    /**
     * A new record takes the given slot, or the first free one when slot is -1; null when that
     * slot, or every slot, is taken.
     */
    private ProcessRecord findOrStartProcess(InstalledPackage pkg, String processName, int userId,
                                             int slot) {
        String name = processName != null ? processName : pkg.packageName;
        boolean[] used = new boolean[MAX_PROCESSES];
        for (ProcessRecord record : processes) {
            if (record.processName.equals(name) && record.userId == userId) {
                return record;
            }
            used[record.vpid] = true;
        }
        int vpid = slot >= 0 ? slot : 0;
        while (slot < 0 && vpid < MAX_PROCESSES && used[vpid]) {
            vpid++;
        }
        if (vpid == MAX_PROCESSES || used[vpid]) {
            LogHelper.w(TAG, "no free process slot for " + name);
            return null;
        }
        ProcessRecord record = new ProcessRecord(pkg.packageName, name, userId, vpid,
                userId * PER_USER_RANGE + pkg.appId,
                ProcessMemoryDiagnosticsBrokerService.newProcessLaunchToken());
        processes.add(record);
        ProcessMemoryDiagnosticsBrokerService diagnostics = ProcessMemoryDiagnosticsBrokerService.get();
        if (diagnostics != null) {
            // The host process the guest runs in, which its agent's registration names too.
            diagnostics.noteServerProcessLaunch(record.launchToken, context.getPackageName() + ":p" + vpid,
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
        anchors.values().removeIf(anchor -> anchor.process == record);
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
        // Its services end with it; their clients learn that the binding died.
        for (ServiceRecord service : new ArrayList<>(services)) {
            if (service.process == record) {
                services.remove(service);
                for (ConnectionRecord connection : service.connections) {
                    connect(connection, null, true);
                }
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
            ProcessRecord process = findOrStartProcess(pkg, info.processName, userId, -1);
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
            ProcessRecord process = findOrStartProcess(pkg, info.processName, userId, -1);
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

    /** True for the token of a guest service that runs. */
    @Override
    public synchronized boolean isVAServiceToken(IBinder token) {
        return serviceOf(token) != null;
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

    /** The binder that the running guest service published, or null. */
    @Override
    public IBinder peekService(Intent service, String resolvedType, int cuid) {
        ServiceInfo info = HPackageManagerService.get().resolveService(service, 0);
        synchronized (this) {
            ServiceRecord record = info != null
                    ? findService(null, info, cuid / PER_USER_RANGE) : null;
            return record != null ? record.binder : null;
        }
    }

    /**
     * Prepares a temp-process anchor of a slot (appAnchorToken) for the caller's bind of the
     * service: the slot's process becomes the service's process, and the answer names the
     * anchor's identity, its ticket and the time it must be confirmed by, with status PREPARED.
     * A slot out of 0..49 or a service that is not a guest's is OUT_OF_SCOPE; a slot that another
     * anchor holds, or another process runs in, is REJECTED.
     */
    @Override
    public Bundle prepareTempProcessAnchor(IBinder callerToken, Intent serviceIntent,
                                           long appAnchorToken, String anchorKey, int userId) {
        ServiceInfo info = HPackageManagerService.get().resolveService(serviceIntent, 0);
        InstalledPackage pkg = info != null ? appManager.getInstalledPackage(info.packageName) : null;
        Bundle result = new Bundle();
        synchronized (this) {
            if (appAnchorToken < 0 || appAnchorToken >= MAX_PROCESSES || pkg == null) {
                return anchorState(result, AnchorProtocol.STATE_OUT_OF_SCOPE, "no guest service");
            }
            int slot = (int) appAnchorToken;
            for (Anchor anchor : anchors.values()) {
                if (anchor.process.vpid == slot) {
                    return anchorState(result, AnchorProtocol.STATE_REJECTED, "slot in use");
                }
            }
            ProcessRecord process = findOrStartProcess(pkg, info.processName, userId, slot);
            if (process == null || process.vpid != slot) {
                return anchorState(result, AnchorProtocol.STATE_REJECTED, "slot in use");
            }
            Anchor anchor = new Anchor(process, callerToken, userId);
            anchors.put(anchor, anchor);
            putAnchorIdentity(result, anchor);
            result.putBinder(AnchorProtocol.EXTRA_ANCHOR_TICKET, anchor);
            result.putLong(AnchorProtocol.EXTRA_ANCHOR_DEADLINE,
                    SystemClock.elapsedRealtime() + AnchorProtocol.TIMEOUT_MILLIS);
            return anchorState(result, AnchorProtocol.STATE_PREPARED, null);
        }
    }

    private static Bundle anchorState(Bundle result, String state, String reason) {
        result.putString(AnchorProtocol.EXTRA_ANCHOR_STATUS, state);
        result.putString(AnchorProtocol.EXTRA_ANCHOR_REASON, reason);
        return result;
    }

    /** What the client compares: the same on prepare and on the slot process's confirm. */
    private void putAnchorIdentity(Bundle result, Anchor anchor) {
        result.putBinder(AnchorProtocol.EXTRA_ANCHOR_RUNTIME_TOKEN, this);
        result.putBinder(AnchorProtocol.EXTRA_ANCHOR_CALLER_TOKEN, anchor.callerToken);
        result.putBinder(AnchorProtocol.EXTRA_ANCHOR_TARGET_TOKEN, anchor.process.token);
        result.putString(RuntimeProtocol.EXTRA_PROCESS_LAUNCH_TOKEN, anchor.process.launchToken);
        result.putInt(RuntimeProtocol.EXTRA_USER_ID, anchor.userId);
        result.putInt(RuntimeProtocol.EXTRA_VPID, anchor.process.vpid);
    }

    /** The service published what its onBind returned: each client of it gets it. */
    @Override
    public synchronized void publishService(IBinder token, Intent intent, IBinder service,
                                            int cuid) {
        ServiceRecord record = serviceOf(token);
        if (record == null) {
            return;
        }
        record.binder = service;
        record.lastActivity = SystemClock.elapsedRealtime();
        for (ConnectionRecord connection : record.connections) {
            connect(connection, service, false);
        }
    }

    /** The client is done with the anchor: its slot is free again. */
    @Override
    public synchronized void releaseTempProcessAnchor(IBinder anchor) {
        anchors.remove(anchor);
    }

    @Override
    public void removePendingIntent(IBinder who) {
        pendingIntents.unregister(who);
    }

    /**
     * The slot's anchor confirms a ticket from its process (pid), with that process instance in
     * reason: the receiver gets READY with the anchor's identity, the pid and the instance. An
     * unknown ticket, or a reason naming another launch of the process, is INVALIDATED.
     */
    @Override
    public void reportTempProcessAnchor(IBinder ticket, int pid, Bundle reason,
                                        ResultReceiver resultReceiver) {
        Bundle result = new Bundle();
        result.putBinder(AnchorProtocol.EXTRA_ANCHOR_TICKET, ticket);
        synchronized (this) {
            Anchor anchor = anchors.get(ticket);
            String launchToken = reason != null
                    ? reason.getString(RuntimeProtocol.EXTRA_PROCESS_LAUNCH_TOKEN) : null;
            if (anchor == null || pid <= 0 || reason == null
                    || launchToken != null && !launchToken.equals(anchor.process.launchToken)) {
                anchorState(result, AnchorProtocol.STATE_INVALIDATED, "stale anchor");
            } else {
                if (anchor.process.pid == 0) {
                    attach(anchor.process, pid);
                }
                anchor.ready = true;
                putAnchorIdentity(result, anchor);
                result.putBinder(AnchorProtocol.EXTRA_ANCHOR_PROCESS_INSTANCE,
                        reason.getBinder(AnchorProtocol.EXTRA_ANCHOR_PROCESS_INSTANCE));
                result.putInt(RuntimeProtocol.EXTRA_PID, pid);
                anchorState(result, AnchorProtocol.STATE_READY, null);
            }
        }
        resultReceiver.send(0, result);
    }

    @Override
    public synchronized void serviceDoneExecuting(IBinder token, int type, int startId, int res,
                                                  int cuid) {
        ServiceRecord record = serviceOf(token);
        if (record != null) {
            record.lastActivity = SystemClock.elapsedRealtime();
        }
    }

    /**
     * The service runs in the foreground with its notification (id non-zero), posted by the host
     * as the guest's; id 0 ends that, and removeNotification takes the notification away.
     */
    @Override
    public void setServiceForeground(ComponentName componentName, IBinder token, int id,
                                     Notification notification, boolean removeNotification,
                                     int cuid) {
        ServiceRecord record;
        int shown;
        synchronized (this) {
            record = serviceOf(token);
            if (record == null) {
                return;
            }
            shown = record.foregroundId;
            record.foregroundId = notification != null ? id : 0;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        String tag = record.component.flattenToString();
        if (id != 0 && notification != null) {
            NotificationHandler.get().prepareNotification(record.process.userId, notification,
                    record.info.packageName);
            manager.notify(tag, id, notification);
        } else if (removeNotification && shown != 0) {
            manager.cancel(tag, shown);
        }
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

    /**
     * The stub runs each service's callbacks at once and reports each, so there is no app-wide
     * execution for the process to finish; nothing to do.
     */
    @Override
    public void appDoneExecuting() {
    }

    /**
     * Starts a guest service in its process's stub service (creating it there first when it
     * does not run); the service's onStartCommand gets the next start id.
     */
    @Override
    public ComponentName startService(IBinder caller, Intent service, String resolvedType,
                                      int userId) {
        ServiceInfo info = HPackageManagerService.get().resolveService(service, 0);
        InstalledPackage pkg = info != null ? appManager.getInstalledPackage(info.packageName) : null;
        if (pkg == null) {
            return null;
        }
        synchronized (this) {
            ServiceRecord record = findService(pkg, info, userId);
            if (record == null) {
                return null;
            }
            record.started = true;
            sendToStub(record, StubService.ACTION_START, service, ++record.lastStartId);
            return record.component;
        }
    }

    /**
     * Binds a client connection to a guest service, creating the service when it does not run.
     * The connection gets the service's binder once the service has published it. 1 when the
     * intent names a guest service, else 0.
     */
    @Override
    public int bindService(IBinder caller, IBinder token, Intent service, String resolvedType,
                           IServiceConnection connection, int flags, int userId) {
        ServiceInfo info = HPackageManagerService.get().resolveService(service, 0);
        InstalledPackage pkg = info != null ? appManager.getInstalledPackage(info.packageName) : null;
        if (pkg == null || connection == null) {
            return 0;
        }
        synchronized (this) {
            ServiceRecord record = findService(pkg, info, userId);
            if (record == null) {
                return 0;
            }
            ProcessRecord client = findProcess(Binder.getCallingPid());
            ConnectionRecord bound = new ConnectionRecord(record, connection, flags,
                    client != null ? client.packageName : null, client != null ? client.vuid : -1);
            record.connections.add(bound);
            if (record.binder != null) {
                connect(bound, record.binder, false);
                if (record.rebind) {
                    record.rebind = false;
                    sendToStub(record, StubService.ACTION_REBIND, service, 0);
                }
            } else if (record.bindIntent == null) {
                record.bindIntent = service;
                sendToStub(record, StubService.ACTION_BIND, service, 0);
            }
            return 1;
        }
    }

    /** Stops a started guest service; it ends once no client is bound to it. 1 when it runs. */
    @Override
    public int stopService(IBinder caller, Intent service, String resolvedType, int cuid) {
        ServiceInfo info = HPackageManagerService.get().resolveService(service, 0);
        synchronized (this) {
            ServiceRecord record = info != null
                    ? findService(null, info, cuid / PER_USER_RANGE) : null;
            if (record == null) {
                return 0;
            }
            record.started = false;
            stopIfUnused(record);
            return 1;
        }
    }

    /** The service stops itself: only the start with the last start id, or any for -1. */
    @Override
    public synchronized boolean stopServiceToken(ComponentName componentName, IBinder token,
                                                 int startId, int cuid) {
        ServiceRecord record = serviceOf(token);
        if (record == null || startId >= 0 && startId != record.lastStartId) {
            return false;
        }
        record.started = false;
        stopIfUnused(record);
        return true;
    }

    /**
     * The business bind through a confirmed temp-process anchor. AnchorClient sends the ticket
     * first, then its runtime and caller tokens, its instance name as the resolved type and the
     * slot as the flags; the bind itself creates the service as needed.
     */
    @Override
    public int bindServiceWithTempProcessAnchor(IBinder ticket, IBinder runtimeToken,
                                                IBinder callerToken, Intent service,
                                                String instanceName,
                                                IServiceConnection connection, int slot,
                                                int userId) {
        Anchor anchor;
        synchronized (this) {
            anchor = anchors.get(ticket);
        }
        if (anchor == null || !anchor.ready || anchor.userId != userId) {
            return 0;
        }
        return bindService(callerToken, null, service, null, connection, Context.BIND_AUTO_CREATE,
                userId);
    }

    /** The service's onUnbind returned; true asks for onRebind at the next bind. */
    @Override
    public synchronized void unbindFinished(IBinder token, Intent intent, boolean doRebind,
                                            int cuid) {
        ServiceRecord record = serviceOf(token);
        if (record != null) {
            record.rebind = doRebind;
        }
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

    /**
     * Drops the connection's bindings; a service left without clients gets onUnbind, and ends
     * when it is not started. True when the connection was bound.
     */
    @Override
    public synchronized boolean unbindService(IServiceConnection connection, int cuid) {
        boolean found = false;
        for (ServiceRecord record : new ArrayList<>(services)) {
            if (connection == null || !record.connections.removeIf(
                    bound -> bound.connection.asBinder() == connection.asBinder())) {
                continue;
            }
            found = true;
            if (record.connections.isEmpty() && record.binder != null) {
                sendToStub(record, StubService.ACTION_UNBIND, record.bindIntent, 0);
            }
            stopIfUnused(record);
        }
        return found;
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

    /** The running guest services of the caller's user, at most maxNum. */
    @Override
    public synchronized HParceledListSlice getServices(int maxNum, int flags, int cuid) {
        List<Parcelable> list = new ArrayList<>();
        for (ServiceRecord record : services) {
            if (list.size() >= maxNum) {
                break;
            }
            if (record.process.userId != cuid / PER_USER_RANGE) {
                continue;
            }
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = record.component;
            info.pid = record.process.pid;
            info.uid = record.process.vuid;
            info.process = record.process.processName;
            info.started = record.started;
            info.foreground = record.foregroundId != 0;
            info.clientCount = record.connections.size();
            info.activeSince = record.activeSince;
            info.lastActivityTime = record.lastActivity;
            list.add(info);
        }
        return new HParceledListSlice(list);
    }

    /** The calling guest process crashed: it ends, with its activities and services. */
    @Override
    public synchronized void handleApplicationCrash() {
        ProcessRecord record = findProcess(Binder.getCallingPid());
        if (record != null) {
            kill(record);
        }
    }

    /**
     * The record of a guest service of the user; when pkg is given, one that does not run is
     * made, in its process (started when needed). Null when there is none, or no free slot.
     */
    private ServiceRecord findService(InstalledPackage pkg, ServiceInfo info, int userId) {
        ComponentName component = new ComponentName(info.packageName, info.name);
        for (ServiceRecord record : services) {
            if (record.component.equals(component) && record.process.userId == userId) {
                return record;
            }
        }
        ProcessRecord process = pkg != null
                ? findOrStartProcess(pkg, info.processName, userId, -1) : null;
        if (process == null) {
            return null;
        }
        ServiceRecord record = new ServiceRecord(info, process);
        services.add(record);
        return record;
    }

    private ServiceRecord serviceOf(IBinder token) {
        return services.contains(token) ? (ServiceRecord) token : null;
    }

    /** A service neither started nor bound ends: its stub calls its onDestroy. */
    private void stopIfUnused(ServiceRecord record) {
        if (!record.started && record.connections.isEmpty()) {
            services.remove(record);
            sendToStub(record, StubService.ACTION_STOP, null, 0);
        }
    }

    /** Hands a callback of a guest service to the stub service of its process's slot. */
    private void sendToStub(ServiceRecord record, String action, Intent intent, int startId) {
        Bundle token = new Bundle();
        token.putBinder(RuntimeProtocol.EXTRA_BINDER, record);
        context.startService(new Intent(action)
                .setComponent(new ComponentName(context.getPackageName(),
                        STUB_SERVICE + record.process.vpid))
                .putExtra(RuntimeProtocol.EXTRA_INTENT, intent)
                .putExtra(RuntimeProtocol.EXTRA_INFO, record.info)
                .putExtra(StubService.EXTRA_START_ID, startId)
                .putExtras(token));
    }

    /**
     * Tells a client its service's binder (null with dead when the service's process ended), in a
     * binder delegate made for the client's package and virtual uid.
     */
    private static void connect(ConnectionRecord connection, IBinder binder, boolean dead) {
        ComponentName component = connection.service.component;
        try {
            connection.connection.connected(component, binder == null ? null : new BinderDelegateService(
                    component, binder, connection.clientPackage, connection.clientVuid), dead);
            connection.bound = !dead;
        } catch (RemoteException e) {
            LogHelper.w(TAG, "client of " + component + " is gone");
        }
    }

    /** A temp-process anchor: a client holds the slot of its process until it releases it. */
    private static final class Anchor extends Binder {
        final ProcessRecord process;
        final IBinder callerToken;
        final int userId;
        /** The slot's process has confirmed it. */
        boolean ready;

        Anchor(ProcessRecord process, IBinder callerToken, int userId) {
            this.process = process;
            this.callerToken = callerToken;
            this.userId = userId;
        }
    }
}
