/*
 * Brokers memory-diagnostics agents that guest processes register over Binder, keeping one record
 * per owning pid and feeding launch, attach, death, agent and trim events to an identity ledger, a
 * session tracker and a central collector. The singleton from get() makes no calls into those
 * components until systemReady builds them once; before that those calls are skipped, except
 * session-storage results, which are counted and later drained into the collector. Agent records
 * are guarded by mLock, while one-time setup and the counters use the instance monitor. Each
 * change to the agent set ends by asking the collector to refresh its timeline.
 */
package com.multi.appspace.runtime.server.memory;

import android.content.Context;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.multi.appspace.runtime.client.IProcessMemoryDiagnosticsAgent;
import com.multi.appspace.runtime.client.memory.DiagnosticsGate;
import com.multi.appspace.runtime.server.IProcessMemoryDiagnosticsBroker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * System-side broker for {@link IProcessMemoryDiagnosticsBroker}. Agents register from guest processes;
 * their state is forwarded to {@link CentralMemoryCollector} and {@link DiagnosticSessionTracker}.
 */
public final class ProcessMemoryDiagnosticsBrokerService extends IProcessMemoryDiagnosticsBroker.Stub {
    private static final String TAG = "ProcessMemoryDiag";

    /**
     * Holds the one broker instance; get() installs it lazily with compare-and-set so racing
     * callers all receive the same object.
     */
    private static final AtomicReference<ProcessMemoryDiagnosticsBrokerService> sService =
            new AtomicReference<>();

    private final Object mLock = new Object();
    /**
     * Agent records keyed by owning pid, which is the Binder caller's pid when that is positive; a
     * newer registration for the same pid replaces the older record and unlinks its death
     * recipient. Guarded by mLock.
     */
    private final Map<Integer, AgentRecord> mAgentsByPid = new HashMap<>();

    /**
     * These components are assigned once inside systemReady and read without locking elsewhere;
     * each stays null while the diagnostics gate is off or before setup, and every reader copies
     * the field to a local and checks it for null.
     */
    private volatile ProcessExitLedger mIdentityLedger;
    private volatile CentralMemoryCollector mCentralCollector;
    private volatile DiagnosticSessionTracker mSessionCoordinator;
    private volatile ProcessIdentityLog mIdentityStore;
    private volatile Handler mIdentityWriter;
    /**
     * Host application package, used to build physical process names; empty until systemReady.
     */
    private volatile String mHostPackage = "";
    /**
     * Incremented on the writer thread under the instance monitor and used only to thin out
     * warning logs.
     */
    private long mIdentityStorageFailures;
    /**
     * Session-storage results reported before the collector exists are tallied here under the
     * instance monitor and handed over in one batch by drainPendingSessionStorageResultsLocked.
     */
    private long mPendingSessionStorageAttempts;
    private long mPendingSessionStorageSuccesses;
    private long mPendingSessionStorageFailures;
    private String mPendingLastSessionStorageKind = "";
    private boolean mPendingLastSessionStorageSuccess;

    private ProcessMemoryDiagnosticsBrokerService() {}

    /**
     * Unsynchronized fast path returns an installed instance; otherwise a new one is built, and if
     * another thread installed first, the new one is discarded and the installed one returned.
     */
    public static ProcessMemoryDiagnosticsBrokerService get() {
        ProcessMemoryDiagnosticsBrokerService current = sService.get();
        if (current != null) {
            return current;
        }
        ProcessMemoryDiagnosticsBrokerService created = new ProcessMemoryDiagnosticsBrokerService();
        return sService.compareAndSet(null, created) ? created : sService.get();
    }

    /**
     * Only this exact package name starts diagnostic sessions and reports agent registration to
     * the session tracker; other packages still go through the ledger and the agent map.
     */
    private static boolean isTargetGuest(String packageName) {
        return "com.hottagames.nte".equals(packageName);
    }

    /**
     * Builds the writer thread, identity log, ledger, session tracker and collector once. The
     * unlocked null check on mCentralCollector is a fast exit, and the check repeats inside the
     * monitor so two concurrent calls cannot both build them. mCentralCollector is assigned last
     * among the components, so a non-null collector means the others were already set.
     */
    public void systemReady(Context context) {
        if (!DiagnosticsGate.isEnabled()) {
            return;
        }
        if (context == null || mCentralCollector != null) {
            return;
        }
        synchronized (this) {
            if (mCentralCollector == null) {
                // Prefers the application context for the package name and files directory,
                // falling back to the given context when getApplicationContext returns null.
                Context appContext = context.getApplicationContext() != null
                        ? context.getApplicationContext() : context;
                mHostPackage = appContext.getPackageName();
                // Background-priority thread whose handler serializes identity-log appends and is
                // also handed to the session tracker.
                HandlerThread writerThread = new HandlerThread("nte-identity-diag", Process.THREAD_PRIORITY_BACKGROUND);
                writerThread.start();
                mIdentityWriter = new Handler(writerThread.getLooper());
                MemoryInfoProvider.DiagnosticsConfig config = new MemoryInfoProvider(appContext).buildConfig();
                mIdentityStore = new ProcessIdentityLog(appContext.getFilesDir(), Process.myPid());
                // The ledger reports identity events through enqueueIdentityEvent, which needs
                // mIdentityWriter and mIdentityStore, so both exist before the ledger is created.
                mIdentityLedger = new ProcessExitLedger(config, this::enqueueIdentityEvent);
                DiagnosticSessionStore sessionStore = new DiagnosticSessionStore(appContext.getFilesDir());
                // Storage results from the tracker arriving before the collector is assigned take
                // the pending-counter path in onSessionStorageResult.
                mSessionCoordinator = new DiagnosticSessionTracker(
                        config, sessionStore, mIdentityWriter,
                        (kind, success) -> onSessionStorageResult(kind, success));
                mCentralCollector = new CentralMemoryCollector(context, this);
                // Drained while still holding the monitor: a concurrent onSessionStorageResult
                // blocks until this block exits and then sees the collector, so each result is
                // either in the drained counters or sent directly, never lost.
                drainPendingSessionStorageResultsLocked(mCentralCollector);
            }
        }
        // Outside the monitor; agents may already be in the map because registerAgent does not
        // wait for setup.
        notifyCollectorRegistryChanged();
    }

    /**
     * Resolves the event's session id on the calling thread, then posts the append to the writer
     * thread. Events arriving before setup, or a null event, are dropped without a count.
     */
    private void enqueueIdentityEvent(ProcessExitLedger.IdentityEvent event) {
        Handler handler = mIdentityWriter;
        ProcessIdentityLog store = mIdentityStore;
        if (handler == null || store == null || event == null) {
            return;
        }
        // Session id is empty without a tracker or snapshot; when DiagnosticSessionStore.isHexId
        // accepts the launch digest with length 24, the latest session for that digest is used,
        // otherwise the lookup falls back to guest package and guest session id.
        final String sessionId;
        DiagnosticSessionTracker coordinator = mSessionCoordinator;
        if (coordinator == null) {
            sessionId = "";
        } else if (event.snapshot == null) {
            sessionId = "";
        } else {
            String launchDigest = safe(event.snapshot.launchDigest);
            sessionId = DiagnosticSessionStore.isHexId(launchDigest, 24)
                    ? coordinator.findLatestSessionId(launchDigest)
                    : coordinator.findSessionIdByProcess(
                    event.snapshot.guestPackage,
                    event.snapshot.guestSessionId);
        }
        // Every write result, success or failure, is reported to the collector when one exists.
        handler.post(() -> {
            boolean success = store.appendForSession(event, sessionId);
            CentralMemoryCollector collector = mCentralCollector;
            if (collector != null) {
                collector.recordIdentityWrite(success);
            }
            if (success) {
                return;
            }
            // Inside the lambda, this still refers to the broker, so the counter shares the
            // instance monitor with the pending counters. Warnings fire only when the count is a
            // power of two: failures 1, 2, 4 and 8 log, while 3, 5, 6 and 7 stay silent, since 6 &
            // 5 is 4, not zero.
            synchronized (this) {
                mIdentityStorageFailures++;
                if (mIdentityStorageFailures == 1L
                        || (mIdentityStorageFailures & (mIdentityStorageFailures - 1L)) == 0L) {
                    Log.w(TAG, "process identity storage degraded failures="
                            + mIdentityStorageFailures + " event=" + safe(event.type));
                }
            }
        });
    }

    /**
     * Called by the session tracker. Before the collector exists, it tallies the result and keeps
     * only the latest kind and outcome; afterwards it forwards straight to the collector outside
     * the monitor. A failure logs a warning on either path.
     */
    private void onSessionStorageResult(String kind, boolean success) {
        CentralMemoryCollector collector;
        synchronized (this) {
            collector = mCentralCollector;
            if (collector == null) {
                mPendingSessionStorageAttempts++;
                if (success) {
                    mPendingSessionStorageSuccesses++;
                } else {
                    mPendingSessionStorageFailures++;
                }
                mPendingLastSessionStorageKind = safe(kind);
                mPendingLastSessionStorageSuccess = success;
                if (!success) {
                    Log.w(TAG, "diagnostic session storage failed kind=" + safe(kind));
                }
                return;
            }
        }
        collector.recordVerification(kind, success);
        if (!success) {
            Log.w(TAG, "diagnostic session storage failed kind=" + safe(kind));
        }
    }

    /**
     * Caller must hold the instance monitor. Sends the totals in one call and resets them so
     * nothing is reported twice; with zero attempts nothing is sent. Example: two successes, then
     * one failure of kind K, drain as attempts 3, successes 2, failures 1, last kind K, last
     * success false.
     */
    private void drainPendingSessionStorageResultsLocked(CentralMemoryCollector collector) {
        if (collector == null || mPendingSessionStorageAttempts <= 0) {
            return;
        }
        collector.recordVerificationCounts(
                mPendingSessionStorageAttempts,
                mPendingSessionStorageSuccesses,
                mPendingSessionStorageFailures,
                mPendingLastSessionStorageKind,
                mPendingLastSessionStorageSuccess);
        mPendingSessionStorageAttempts = 0L;
        mPendingSessionStorageSuccesses = 0L;
        mPendingSessionStorageFailures = 0L;
        mPendingLastSessionStorageKind = "";
        mPendingLastSessionStorageSuccess = false;
    }

    /**
     * Host package, identity digest, physical process and status come from the ledger snapshot;
     * every other field, including the agent binder, comes from the broker's own record.
     */
    private CentralMemoryCollector.ProcessTarget collectorTarget(
            AgentRecord record,
            ProcessExitLedger.Snapshot snapshot) {
        return new CentralMemoryCollector.ProcessTarget(
                record.userId,
                record.uid,
                record.virtualPid,
                record.pid,
                record.packageName,
                record.processName,
                record.launchToken,
                record.launchTime,
                record.launchElapsedTime,
                record.bound,
                record.attachUptime,
                snapshot.hostPackage,
                snapshot.identityDigest,
                snapshot.physicalProcess,
                snapshot.status,
                record.agent);
    }

    public static String newProcessLaunchToken() {
        return ProcessExitLedger.newLaunchToken();
    }

    /**
     * Session tracking starts only for the target package and before the ledger records the
     * launch; this method neither touches the agent map nor refreshes the collector.
     */
    public void noteServerProcessLaunch(
            String launchToken,
            String hostPackage,
            int userId,
            int uid,
            int virtualPid,
            String packageName,
            String processName,
            long launchWallTime,
            long launchElapsedRealtime,
            long launchUptime) {
        DiagnosticSessionTracker sessionCoordinator = mSessionCoordinator;
        if (sessionCoordinator != null && isTargetGuest(packageName)) {
            sessionCoordinator.startSession(
                    launchToken,
                    packageName,
                    userId,
                    launchWallTime,
                    launchElapsedRealtime);
        }
        ProcessExitLedger ledger = mIdentityLedger;
        if (ledger != null) {
            ledger.recordLaunch(
                    launchToken,
                    hostPackage,
                    virtualPid,
                    uid,
                    userId,
                    packageName,
                    processName,
                    launchWallTime,
                    launchElapsedRealtime,
                    launchUptime);
        }
    }

    /**
     * Marks the launch failed in both ledger and tracker, then drops the first agent record
     * carrying the same token and refreshes the collector.
     */
    public void noteServerProcessLaunchFailed(
            String launchToken,
            String launchReason,
            long hostLaunchUptime,
            long elapsedRealtime) {
        ProcessExitLedger ledger = mIdentityLedger;
        if (ledger != null) {
            ledger.markLaunchFailed(
                    launchToken,
                    launchReason,
                    hostLaunchUptime,
                    elapsedRealtime);
        }
        DiagnosticSessionTracker coordinator = mSessionCoordinator;
        if (coordinator != null) {
            coordinator.onLaunchFailed(
                    launchToken,
                    launchReason,
                    hostLaunchUptime,
                    elapsedRealtime);
        }
        removeAgentForLaunchToken(launchToken);
        notifyCollectorRegistryChanged();
    }

    /**
     * The collector refresh is requested only when the ledger exists.
     */
    public void noteServerProcessAttached(
            String launchToken,
            int pid,
            String packageName,
            long wallTime,
            long elapsedRealtime) {
        DiagnosticSessionTracker sessionCoordinator = mSessionCoordinator;
        if (sessionCoordinator != null) {
            sessionCoordinator.onProcessAttached(
                    launchToken,
                    pid,
                    packageName,
                    wallTime,
                    elapsedRealtime);
        }
        ProcessExitLedger ledger = mIdentityLedger;
        if (ledger != null) {
            ledger.attachServer(
                    launchToken,
                    pid,
                    packageName,
                    wallTime,
                    elapsedRealtime);
            notifyCollectorRegistryChanged();
        }
    }

    /**
     * The pid's record is removed only if it carries the same launch token, so a death report for
     * an earlier launch whose pid is now reused leaves the newer agent in place. The refresh is
     * requested even when nothing was removed.
     */
    public void noteServerProcessDied(
            String launchToken,
            int pid,
            String reason,
            long wallTime,
            long elapsedRealtime) {
        DiagnosticSessionTracker sessionCoordinator = mSessionCoordinator;
        if (sessionCoordinator != null) {
            sessionCoordinator.onProcessDied(
                    launchToken,
                    pid,
                    reason,
                    wallTime,
                    elapsedRealtime);
        }
        ProcessExitLedger ledger = mIdentityLedger;
        if (ledger != null) {
            ledger.markProcessDied(
                    launchToken,
                    pid,
                    reason,
                    wallTime,
                    elapsedRealtime);
        }
        AgentRecord removed = null;
        synchronized (mLock) {
            AgentRecord current = mAgentsByPid.get(pid);
            if (current != null && safe(launchToken).equals(current.launchToken)) {
                removed = mAgentsByPid.remove(pid);
            }
        }
        if (removed != null) {
            removed.unlinkDeath();
        }
        notifyCollectorRegistryChanged();
    }

    /**
     * Accepts an agent only when diagnostics are enabled, the binder converts to a diagnostics
     * agent, and the caller runs under the broker's own uid. The owning pid is the Binder caller's
     * pid, and the supplied pid is used only when that is not positive; a mismatch is logged but
     * still registered under the caller pid. The ledger registers the identity before death is
     * linked, so a binder that already died is marked dead in the ledger and never enters the map.
     */
    @Override
    public void registerAgent(
            int userId,
            int uid,
            int virtualPid,
            int pid,
            String packageName,
            String processName,
            String launchToken,
            long launchTime,
            long launchElapsedTime,
            boolean bound,
            IBinder agent) {
        if (!DiagnosticsGate.isEnabled()) {
            return;
        }
        IProcessMemoryDiagnosticsAgent typedAgent =
                IProcessMemoryDiagnosticsAgent.Stub.asInterface(agent);
        if (typedAgent == null) {
            return;
        }
        int callingPid = Binder.getCallingPid();
        if (Binder.getCallingUid() != Process.myUid()) {
            Log.w(TAG, "rejected diagnostics agent from foreign Binder identity pid=" + callingPid);
            return;
        }
        int ownerPid = callingPid > 0 ? callingPid : pid;
        if (ownerPid <= 0) {
            return;
        }
        if (callingPid > 0 && callingPid != pid) {
            Log.w(TAG, "supplied pid differs from Binder caller supplied=" + pid
                    + " caller=" + callingPid
                    + " package=" + safe(packageName));
        }
        // For example, host package P and virtual pid 3 give "P:p3".
        String physicalProcess = physicalProcessName(virtualPid);
        ProcessExitLedger.Snapshot snapshot = null;
        ProcessExitLedger ledger = mIdentityLedger;
        if (ledger != null) {
            snapshot = ledger.registerAgent(
                    launchToken,
                    ownerPid,
                    physicalProcess,
                    virtualPid,
                    uid,
                    userId,
                    safe(packageName),
                    safe(processName),
                    launchTime,
                    launchElapsedTime,
                    bound,
                    System.currentTimeMillis(),
                    SystemClock.elapsedRealtime());
        }
        // The record stores null strings as empty, which later token comparisons rely on.
        AgentRecord record = new AgentRecord(
                userId,
                uid,
                virtualPid,
                ownerPid,
                safe(packageName),
                safe(processName),
                safe(launchToken),
                launchTime,
                launchElapsedTime,
                bound,
                typedAgent);
        try {
            typedAgent.asBinder().linkToDeath(record, 0);
        } catch (RemoteException death) {
            Log.i(TAG, "agent died before registration pid=" + ownerPid
                    + " package=" + safe(packageName));
            if (ledger != null) {
                ledger.markAgentDied(
                        launchToken,
                        ownerPid,
                        System.currentTimeMillis(),
                        SystemClock.elapsedRealtime());
            }
            return;
        }
        // A previous record for the same pid is replaced, and its death link removed so its later
        // death cannot fire removeDead for this pid.
        synchronized (mLock) {
            AgentRecord previous = mAgentsByPid.put(ownerPid, record);
            if (previous != null) {
                previous.unlinkDeath();
            }
        }
        // The tracker hears of the agent only for the target package and only when the ledger
        // produced a snapshot.
        DiagnosticSessionTracker coordinator = mSessionCoordinator;
        if (coordinator != null && snapshot != null && isTargetGuest(packageName)) {
            coordinator.onAgentRegistered(
                    launchToken,
                    ownerPid,
                    snapshot.identityDigest,
                    System.currentTimeMillis(),
                    SystemClock.elapsedRealtime());
        }
        Log.i(TAG, "registered diagnostics agent userId=" + userId
                + " vpid=" + virtualPid
                + " pid=" + ownerPid
                + " package=" + safe(packageName)
                + " process=" + safe(processName)
                + " bound=" + bound
                + " identity=" + (snapshot != null ? snapshot.status : "UNAVAILABLE"));
        notifyCollectorRegistryChanged();
    }

    /**
     * Removes by caller pid, with the supplied pid only as fallback. A removed record is reported
     * to the ledger as an agent death and to the tracker as a process death with reason
     * DIAGNOSTICS_AGENT_UNREGISTERED; if nothing was removed, no refresh is requested.
     */
    @Override
    public void unregisterAgent(int pid) {
        int callingPid = Binder.getCallingPid();
        int ownerPid = callingPid > 0 ? callingPid : pid;
        AgentRecord removed;
        synchronized (mLock) {
            removed = mAgentsByPid.remove(ownerPid);
        }
        if (removed != null) {
            removed.unlinkDeath();
            ProcessExitLedger ledger = mIdentityLedger;
            if (ledger != null) {
                ledger.markAgentDied(
                        removed.launchToken,
                        removed.pid,
                        System.currentTimeMillis(),
                        SystemClock.elapsedRealtime());
            }
            DiagnosticSessionTracker coordinator = mSessionCoordinator;
            if (coordinator != null) {
                coordinator.onProcessDied(
                        removed.launchToken,
                        removed.pid,
                        "DIAGNOSTICS_AGENT_UNREGISTERED",
                        System.currentTimeMillis(),
                        SystemClock.elapsedRealtime());
            }
            Log.i(TAG, "unregistered diagnostics agent pid=" + ownerPid
                    + " package=" + removed.packageName);
            notifyCollectorRegistryChanged();
        }
    }

    /**
     * Runs from binderDied. Removal happens only if the map still holds this exact record, so a
     * late death notice for a replaced record leaves the newer registration, the ledger and the
     * tracker untouched.
     */
    private void removeDead(AgentRecord record) {
        if (record == null) {
            return;
        }
        boolean removed;
        synchronized (mLock) {
            AgentRecord current = mAgentsByPid.get(record.pid);
            removed = current == record;
            if (removed) {
                mAgentsByPid.remove(record.pid);
            }
        }
        if (removed) {
            ProcessExitLedger ledger = mIdentityLedger;
            if (ledger != null) {
                ledger.markAgentDied(
                        record.launchToken,
                        record.pid,
                        System.currentTimeMillis(),
                        SystemClock.elapsedRealtime());
            }
            DiagnosticSessionTracker coordinator = mSessionCoordinator;
            if (coordinator != null) {
                coordinator.onProcessDied(
                        record.launchToken,
                        record.pid,
                        "DIAGNOSTICS_AGENT_BINDER_DIED",
                        System.currentTimeMillis(),
                        SystemClock.elapsedRealtime());
            }
            notifyCollectorRegistryChanged();
        }
    }

    /**
     * Returns a new list built under mLock from agents whose binder is alive and whose ledger
     * verification yields a snapshot; records failing either test stay in the map but are skipped.
     * Ledger verification runs while mLock is held.
     */
    List<CentralMemoryCollector.ProcessTarget> snapshotCollectorTargets() {
        ArrayList<CentralMemoryCollector.ProcessTarget> targets = new ArrayList<>();
        synchronized (mLock) {
            for (AgentRecord record : mAgentsByPid.values()) {
                if (!record.isAlive()) {
                    continue;
                }
                ProcessExitLedger.Snapshot snapshot = resolveIdentity(record);
                if (snapshot == null) {
                    continue;
                }
                targets.add(collectorTarget(record, snapshot));
            }
        }
        return targets;
    }

    /**
     * Stricter than registerAgent: a supplied pid that differs from a positive Binder caller pid
     * is rejected outright. The trim is enqueued only if that pid's record is alive, carries the
     * same launch token and verifies; the target is built under mLock and handed to the collector
     * after releasing it.
     */
    @Override
    public void noteTrimMemory(
            int pid,
            String launchToken,
            int level,
            long uptimeClock,
            long elapsedRealtime) {
        int callingPid = Binder.getCallingPid();
        if (Binder.getCallingUid() != Process.myUid()) {
            return;
        }
        int ownerPid = callingPid > 0 ? callingPid : pid;
        if (ownerPid <= 0 || (callingPid > 0 && callingPid != pid)) {
            return;
        }
        CentralMemoryCollector.ProcessTarget target = null;
        synchronized (mLock) {
            AgentRecord record = mAgentsByPid.get(ownerPid);
            if (record != null && record.isAlive() && safe(launchToken).equals(record.launchToken)) {
                ProcessExitLedger.Snapshot snapshot = resolveIdentity(record);
                if (snapshot != null) {
                    target = collectorTarget(record, snapshot);
                }
            }
        }
        CentralMemoryCollector collector = mCentralCollector;
        if (target != null && collector != null) {
            collector.enqueueTrim(
                    target,
                    level,
                    uptimeClock,
                    elapsedRealtime,
                    System.currentTimeMillis(),
                    SystemClock.elapsedRealtime());
        }
    }

    /**
     * Removes at most the first record whose token matches; a null token is compared as empty.
     * Removing through the map during iteration works only because the loop breaks at once, before
     * the iterator is advanced again.
     */
    private void removeAgentForLaunchToken(String launchToken) {
        AgentRecord removed = null;
        synchronized (mLock) {
            Iterator<AgentRecord> iterator = mAgentsByPid.values().iterator();
            while (iterator.hasNext()) {
                AgentRecord record = iterator.next();
                if (safe(launchToken).equals(record.launchToken)) {
                    removed = record;
                    mAgentsByPid.remove(record.pid);
                    break;
                }
            }
        }
        if (removed != null) {
            removed.unlinkDeath();
        }
    }

    private void notifyCollectorRegistryChanged() {
        CentralMemoryCollector collector = mCentralCollector;
        if (collector != null) {
            collector.requestTimelineRefresh();
        }
    }

    /**
     * Returns null unless the ledger exists, verifies the record's stored identity fields and
     * yields a snapshot whose isTrusted returns true; callers treat null as a reason to skip the
     * agent.
     */
    private ProcessExitLedger.Snapshot resolveIdentity(AgentRecord record) {
        ProcessExitLedger ledger = mIdentityLedger;
        if (ledger == null || record == null) {
            return null;
        }
        ProcessExitLedger.Snapshot snapshot = ledger.verifyAndSnapshot(
                record.launchToken,
                record.pid,
                record.uid,
                record.virtualPid,
                record.userId,
                record.packageName,
                record.processName,
                record.launchTime,
                record.launchElapsedTime,
                record.bound);
        return snapshot != null && snapshot.isTrusted() ? snapshot : null;
    }

    /**
     * Returns the ledger's host package name, or empty before setup.
     */
    String bootSessionId() {
        ProcessExitLedger ledger = mIdentityLedger;
        return ledger != null ? ledger.getHostPackageName() : "";
    }

    /**
     * Empty before setup; otherwise the tracker's latest inactive session id.
     */
    String currentTargetSessionId() {
        DiagnosticSessionTracker coordinator = mSessionCoordinator;
        return coordinator != null ? coordinator.findLatestInactiveSessionId() : "";
    }

    String sessionIdForLaunchToken(String launchToken) {
        DiagnosticSessionTracker coordinator = mSessionCoordinator;
        return coordinator != null ? coordinator.getSessionId(launchToken) : "";
    }

    private String physicalProcessName(int virtualPid) {
        return safe(mHostPackage) + ":p" + virtualPid;
    }

    /**
     * Maps null to empty so token comparisons and log lines never see null.
     */
    private static String safe(String value) {
        return value != null ? value : "";
    }

    /**
     * Holds one registration and serves as its own death recipient; attachUptime is the uptime
     * clock at construction, which is registration time.
     */
    private final class AgentRecord implements IBinder.DeathRecipient {
        final int userId;
        final int uid;
        final int virtualPid;
        final int pid;
        final String packageName;
        final String processName;
        final String launchToken;
        final long launchTime;
        final long launchElapsedTime;
        final boolean bound;
        final long attachUptime;
        final IProcessMemoryDiagnosticsAgent agent;

        AgentRecord(
                int userId,
                int uid,
                int virtualPid,
                int pid,
                String packageName,
                String processName,
                String launchToken,
                long launchTime,
                long launchElapsedTime,
                boolean bound,
                IProcessMemoryDiagnosticsAgent agent) {
            this.userId = userId;
            this.uid = uid;
            this.virtualPid = virtualPid;
            this.pid = pid;
            this.packageName = packageName;
            this.processName = processName;
            this.launchToken = launchToken;
            this.launchTime = launchTime;
            this.launchElapsedTime = launchElapsedTime;
            this.bound = bound;
            this.attachUptime = SystemClock.uptimeMillis();
            this.agent = agent;
        }

        /**
         * Checked before each collector target is built, since a record stays mapped until its
         * death notice or removal runs.
         */
        boolean isAlive() {
            return agent.asBinder().isBinderAlive();
        }

        /**
         * Swallows any failure, including unlinking a recipient that is no longer linked, so
         * callers can unlink unconditionally.
         */
        void unlinkDeath() {
            try {
                agent.asBinder().unlinkToDeath(this, 0);
            } catch (Throwable ignored) {
            }
        }

        /**
         * Delivered on a Binder thread; removeDead decides whether this record is still the
         * current one for its pid.
         */
        @Override
        public void binderDied() {
            Log.i(TAG, "diagnostics agent died pid=" + pid
                    + " package=" + packageName);
            removeDead(this);
        }
    }
}
