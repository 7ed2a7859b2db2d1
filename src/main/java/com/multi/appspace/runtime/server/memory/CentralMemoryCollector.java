/*
 * Runs a memory diagnostics timeline on one background handler thread. Periodic rounds read system
 * memory through ActivityManager, probe this process, and ask each registered guest process agent
 * for a memory snapshot, writing every record through SystemMemoryRecorder under a session id from
 * the broker service. Trim-memory callbacks, this process's own and those forwarded for guests,
 * are logged as events and trigger an immediate snapshot when the last one is at least two seconds
 * old. Rounds repeat every ten seconds while collectible targets exist and for a two-minute grace
 * period after the last one disappears. Every outcome updates a shared capability snapshot,
 * written out either at once or after a coalescing delay.
 */
package com.multi.appspace.runtime.server.memory;

import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.multi.appspace.runtime.client.IProcessMemoryDiagnosticsAgent;
import com.multi.appspace.runtime.client.IProcessMemoryDiagnosticsCallback;
import com.multi.appspace.runtime.client.diagnostics.ProcStatReader;
import com.multi.appspace.runtime.client.memory.MemoryProbe;
import com.multi.appspace.runtime.remote.memory.DebugMemoryInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

final class CentralMemoryCollector {
    private static final String TAG = "CentralMemory";
    private static final String DIAGNOSTICS_DIR_NAME = "diagnostics_v2";
    /**
     * Retry delay after a failed capability file write, used instead of the normal 60-second
     * deferral.
     */
    private static final long CAPABILITY_RETRY_DELAY_MS = 10000L;
    /**
     * Spacing between rounds while targets are live; a round that takes longer than this is
     * counted as slow.
     */
    static final long ROUND_INTERVAL_MS = 10000L;
    /**
     * After the last collectible target was seen, rounds continue and runtime-server trim events
     * are still recorded for this long.
     */
    static final long TARGET_GRACE_MS = 120000L;
    /**
     * Minimum gap isSampleDue enforces between two snapshots, whether from rounds or from trims.
     */
    static final long MIN_SAMPLE_INTERVAL_MS = 2000L;
    /**
     * Deferral for non-urgent capability writes; several such requests inside the window collapse
     * into one write.
     */
    static final long CAPABILITY_WRITE_DELAY_MS = 60000L;
    static final String TARGET_PACKAGE = "com.hottagames.nte";
    /**
     * Per-call timeout handed to the agent's circuit breaker for each guest snapshot request.
     */
    static final long AGENT_TIMEOUT_MS = 2000L;
    private static final String STREAM_RUNTIME_SERVER = "runtime_server";
    private static final String STREAM_GUEST = "guest";
    /**
     * Error codes placed in a failed snapshot's processName field; recordRemoteMemory reads that
     * field back as the last error code.
     */
    private static final String SYSTEM_MEMORY_FAILED = "SYSTEM_MEMORY_FAILED";
    private static final String PROCESS_AGENT_RETURNED_NULL = "PROCESS_AGENT_RETURNED_NULL";
    private static final String PROCESS_AGENT_REMOTE_ERROR = "PROCESS_AGENT_REMOTE_ERROR";
    private static final String PROCESS_AGENT_TRANSACTION_UNAVAILABLE = "PROCESS_AGENT_TRANSACTION_UNAVAILABLE";
    private static final String PROCESS_AGENT_TIMEOUT = "PROCESS_AGENT_TIMEOUT";
    private static final String PROCESS_AGENT_CIRCUIT_OPEN = "PROCESS_AGENT_CIRCUIT_OPEN";
    private static final String PROCESS_SNAPSHOT_IDENTITY_MISMATCH = "PROCESS_SNAPSHOT_IDENTITY_MISMATCH";
    /**
     * Cap applied by truncate to error details; truncateReason uses a separate 96-character cap.
     */
    private static final int MAX_DETAIL_LENGTH = 240;

    private final Context appContext;
    private final ActivityManager activityManager;
    private final ProcessMemoryDiagnosticsBrokerService brokerService;
    private final SystemMemoryRecorder recorder;
    /**
     * Identity used for this collector's own runtime_server records; its package and process slots
     * are empty and its three id slots are -1.
     */
    private final SystemMemoryRecorder.ProcessIdentity selfIdentity;
    private final CapabilityStateWriter capabilityWriter;
    /**
     * Mutable capability state that the collector updates and capabilityWriter writes out as a
     * whole.
     */
    private final CapabilityStateWriter.CapabilitySnapshot capabilities =
            new CapabilityStateWriter.CapabilitySnapshot();
    private final HandlerThread handlerThread;
    private final Handler handler;
    /**
     * Request ids shared by rounds and trim snapshots; starting at 1 lets TrimResult use 0 for a
     * snapshot that was never taken.
     */
    private final AtomicLong sequence = new AtomicLong(1L);
    /**
     * One holder per processInstanceId, so a target's circuit breaker lives across rounds for as
     * long as its agent binder stays the same.
     */
    private final Map<String, AgentHolder> agentHolders = new HashMap<>();
    private final String packageName;
    private final String processName;
    private final long startedUptimeMs = SystemClock.uptimeMillis();
    /**
     * True while roundRunnable is queued; scheduleRound and cancelPendingRound keep it in step
     * with the queue so at most one round is pending.
     */
    private boolean roundScheduled;
    /**
     * True while capabilityRunnable is queued, letting scheduleCapabilityWrite coalesce or replace
     * the pending write.
     */
    private boolean capabilityWriteScheduled;
    /**
     * Set for the duration of a round or trim snapshot so a second one does not start inside it.
     */
    private boolean roundRunning;
    private boolean trimInProgress;
    /**
     * Trim events are numbered separately from the request ids in sequence.
     */
    private long trimEventSequence = 1L;
    /**
     * Elapsed time at which the last round or trim snapshot ended; 0 until the first, which
     * isSampleDue treats as due.
     */
    private long lastSnapshotElapsedMs;
    /**
     * Request id of the last system sample that was stored, copied into each trim event to link it
     * to that sample; 0 until one is stored.
     */
    private long lastSystemMemoryRequestId;
    /**
     * 0 means no target has been seen yet, which keeps isInGrace false.
     */
    private long lastTargetSeenElapsedMs;
    /**
     * Drives the power-of-two throttle on timeline storage warnings.
     */
    private long timelineFailureCount;
    /**
     * Starts empty so the first non-empty target set counts as changed in refreshTargets.
     */
    private String lastTargetsKey = "";

    CentralMemoryCollector(Context context,
                           ProcessMemoryDiagnosticsBrokerService brokerService) {
        // Falls back to the given context when it has no application context.
        appContext = context.getApplicationContext() != null
                ? context.getApplicationContext()
                : context;
        this.brokerService = brokerService;
        packageName = appContext.getPackageName();
        processName = packageName + ":x";
        // Captured once; its start ticks and capture time feed both the process instance id and
        // selfIdentity.
        ProcStatReader.ProcStatSnapshot selfProc = ProcStatReader.captureSnapshot();
        // The instance id mixes boot session, pid, start ticks, process name, a fresh launch token
        // and the capture time, and is also stored in capabilities so the capability file and
        // runtime-server records carry the same id.
        String collectorProcessInstanceId = ProcessExitLedger.computeIdentity(
                brokerService.bootSessionId(),
                android.os.Process.myPid(),
                selfProc.startTimeTicks,
                processName,
                ProcessExitLedger.newLaunchToken(),
                selfProc.elapsedRealtimeNanos);
        selfIdentity = new SystemMemoryRecorder.ProcessIdentity(
                brokerService.bootSessionId(),
                collectorProcessInstanceId,
                processName,
                android.os.Process.myPid(),
                "",
                "",
                -1,
                -1,
                -1,
                "VERIFIED",
                selfProc.startTimeTicks);
        activityManager = (ActivityManager) appContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        recorder = new SystemMemoryRecorder(
                new File(appContext.getFilesDir(), DIAGNOSTICS_DIR_NAME),
                android.os.Process.myPid());
        capabilityWriter = new CapabilityStateWriter(appContext.getFilesDir());
        capabilities.bootSessionId = brokerService.bootSessionId();
        capabilities.collectorProcessInstanceId = collectorProcessInstanceId;
        capabilities.writerPid = android.os.Process.myPid();
        capabilities.androidApiLevel = Build.VERSION.SDK_INT;
        // The handler must exist before the trim observer is registered, because every trim
        // callback posts to it.
        handlerThread = new HandlerThread("nte-mem-diag",
                android.os.Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        // A failed registration leaves the observer state FAILED, which makes capabilityStatus
        // report DEGRADED.
        capabilities.runtimeServerObserverState =
                registerRuntimeObserver() ? "AVAILABLE" : "FAILED";
        // Writes the initial capability file straight away instead of after the 60-second
        // deferral.
        scheduleCapabilityWrite(true);
    }

    /**
     * Forwards trim callbacks to onTrim, with onLowMemory reported as level -1 and configuration
     * changes ignored; any throwable during registration returns false.
     */
    private boolean registerRuntimeObserver() {
        try {
            appContext.registerComponentCallbacks(new ComponentCallbacks2() {
                @Override
                public void onConfigurationChanged(Configuration newConfig) {
                }

                @Override
                public void onLowMemory() {
                    onTrim(-1);
                }

                @Override
                public void onTrimMemory(int level) {
                    onTrim(level);
                }
            });
            return true;
        } catch (Throwable throwable) {
            Log.w(TAG, "runtime-server trim observer unavailable", throwable);
            return false;
        }
    }

    /**
     * Stamps wall and elapsed time once and uses them as both event time and receive time, since
     * the event arises in this process; a null target marks the runtime-server stream.
     */
    private void onTrim(int level) {
        long wallTimeMs = System.currentTimeMillis();
        long elapsedRealtimeMs = SystemClock.elapsedRealtime();
        enqueueTrim(null, level, wallTimeMs, elapsedRealtimeMs,
                wallTimeMs, elapsedRealtimeMs);
    }

    /**
     * Posts to the handler so recording runs on the collector thread; guest events arrive with a
     * target plus the guest's own event times and the times they were received here.
     */
    void enqueueTrim(ProcessTarget target,
                     int level,
                     long wallTimeMs,
                     long elapsedRealtimeMs,
                     long receivedWallTimeMs,
                     long receivedElapsedRealtimeMs) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                recordTrim(target, level, wallTimeMs, elapsedRealtimeMs,
                        receivedWallTimeMs, receivedElapsedRealtimeMs);
            }
        });
    }

    /**
     * Posts refreshTimeline, which can start or resume rounds when targets appeared.
     */
    void requestTimelineRefresh() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshTimeline();
            }
        });
    }

    /**
     * Counts process identity storage results; the capability file is written at once when the
     * state flips or on the first attempt or first failure, otherwise after the deferral. Two
     * successes in a row: the first writes at once (attempts is 1), the second waits.
     */
    void recordIdentityWrite(boolean success) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                capabilities.processStorageWriteAttempts++;
                capabilities.processStorageLastWriteElapsedRealtimeMs =
                        SystemClock.elapsedRealtime();
                if (success) {
                    boolean changed = !"AVAILABLE".equals(capabilities.processStorageState);
                    capabilities.processStorageWriteSuccesses++;
                    capabilities.processStorageState = "AVAILABLE";
                    capabilities.processStorageLastErrorCode = "";
                    scheduleCapabilityWrite(changed
                            || capabilities.processStorageWriteAttempts == 1L);
                    return;
                }
                boolean changed = !"FAILED".equals(capabilities.processStorageState);
                capabilities.processStorageWriteFailures++;
                capabilities.processStorageState = "FAILED";
                capabilities.processStorageLastErrorCode =
                        "IDENTITY_STORAGE_WRITE_FAILED";
                scheduleCapabilityWrite(changed
                        || capabilities.processStorageWriteFailures == 1L);
            }
        });
    }

    /**
     * A single result is recorded as a batch of one.
     */
    void recordVerification(String errorCode, boolean success) {
        recordVerificationCounts(1L, success ? 1L : 0L,
                success ? 0L : 1L, errorCode, success);
    }

    /**
     * Clamps verified into [0, total] and failed into [0, total - verified], then drops the batch
     * unless total is positive and the two add up to it. Total 5, verified 7 becomes verified 5,
     * failed 0 and is kept; total 5, verified 2, failed 2 sums to 4 and is dropped. Clamping and
     * reason truncation happen on the caller's thread before posting.
     */
    void recordVerificationCounts(long totalCount,
                                  long verifiedCount,
                                  long failedCount,
                                  String errorCode,
                                  boolean currentSuccess) {
        long safeTotal = Math.max(0L, totalCount);
        long verified = Math.max(0L, Math.min(verifiedCount, safeTotal));
        long failed = Math.max(0L,
                Math.min(failedCount, safeTotal - verified));
        String safeErrorCode = truncateReason(errorCode);
        if (safeTotal <= 0L || verified + failed != safeTotal) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                long previousAttempts =
                        capabilities.diagnosticStorageWriteAttempts;
                long previousFailures =
                        capabilities.diagnosticStorageWriteFailures;
                capabilities.diagnosticStorageWriteAttempts += safeTotal;
                capabilities.diagnosticStorageWriteSuccesses += verified;
                capabilities.diagnosticStorageWriteFailures += failed;
                capabilities.diagnosticStorageLastWriteElapsedRealtimeMs =
                    SystemClock.elapsedRealtime();
                // The state reflects only the current result, while the counters accumulate the
                // whole batch.
                String state = currentSuccess ? "AVAILABLE" : "FAILED";
                boolean changed = !state.equals(capabilities.diagnosticStorageState);
                capabilities.diagnosticStorageState = state;
                capabilities.diagnosticStorageLastErrorCode = currentSuccess
                    ? "" : storageFailureCode(safeErrorCode);
                // Writes at once on a state change, on the first batch ever, or on the first batch
                // carrying failures; otherwise deferred.
                scheduleCapabilityWrite(changed || previousAttempts == 0L
                    || previousFailures == 0L && failed > 0L);
            }
        });
    }

    /**
     * Only "manifest" and "event" get specific codes; any other value, including empty, maps to
     * the generic session code.
     */
    private static String storageFailureCode(String errorCode) {
        if ("manifest".equals(errorCode)) {
            return "SESSION_MANIFEST_STORAGE_WRITE_FAILED";
        }
        if ("event".equals(errorCode)) {
            return "SESSION_EVENT_STORAGE_WRITE_FAILED";
        }
        return "SESSION_STORAGE_WRITE_FAILED";
    }

    /**
     * Records one trim event on the handler thread and, when a sample is due, takes a snapshot
     * first so the event can reference it.
     */
    private void recordTrim(ProcessTarget target,
                            int level,
                            long wallTimeMs,
                            long elapsedRealtimeMs,
                            long receivedWallTimeMs,
                            long receivedElapsedRealtimeMs) {
        long now = SystemClock.elapsedRealtime();
        // Guest events from targets that fail isCollectible are dropped without being counted.
        if (target != null && !target.isCollectible()) {
            return;
        }
        // The collector's own events are kept only while a collectible target is live or grace is
        // running; refreshTargets also refreshes target and circuit state as a side effect.
        if (target == null && !refreshTargets() && !isInGrace(now)) {
            return;
        }
        if (target != null) {
            // A guest event counts as seeing the target, which restarts the grace window.
            lastTargetSeenElapsedMs = now;
            capabilities.targetGuestEventsReceived++;
            capabilities.targetGuestForwardingState = "OBSERVED";
        } else {
            capabilities.runtimeServerEventsReceived++;
        }
        capabilities.lastEventElapsedRealtimeMs = now;
        SystemMemoryRecorder.TrimEvent event = new SystemMemoryRecorder.TrimEvent();
        event.sequence = trimEventSequence++;
        event.trimLevel = level;
        event.wallTimeMs = Math.max(0L, wallTimeMs);
        event.elapsedRealtimeMs = Math.max(0L, elapsedRealtimeMs);
        event.receivedWallTimeMs = Math.max(0L, receivedWallTimeMs);
        event.receivedElapsedRealtimeMs = Math.max(0L, receivedElapsedRealtimeMs);
        event.previousSystemMemoryRequestId = lastSystemMemoryRequestId;
        String sessionId = target != null
                ? brokerService.sessionIdForLaunchToken(target.launchToken)
                : brokerService.currentTargetSessionId();
        // A launch token with no known session falls back to the current session.
        if (sessionId.isEmpty()) {
            sessionId = brokerService.currentTargetSessionId();
        }
        // Cancels the pending round so it does not run right after this snapshot; triggerSnapshot
        // then schedules the next round a full interval out. Last snapshot at 50000 ms and event
        // at 51500 ms gives a gap of 1500, so the snapshot is suppressed as recent_sample.
        if (isSampleDue(lastSnapshotElapsedMs, now)) {
            cancelPendingRound();
            TrimResult snapshot = triggerSnapshot(target, sessionId);
            event.triggeredSnapshotRequestId = snapshot.requestId;
            event.triggeredSnapshotStored = snapshot.stored;
            // Stored is also false when the system sample was not stored or a round was running,
            // in which case the request id is 0.
            if (!event.triggeredSnapshotStored) {
                event.snapshotSuppressedReason = "snapshot_storage_failed";
            }
        } else {
            event.snapshotSuppressedReason = "recent_sample";
        }
        SystemMemoryRecorder.ProcessIdentity identity = target != null
                ? target.toIdentity() : selfIdentity;
        String stream = target != null ? STREAM_GUEST : STREAM_RUNTIME_SERVER;
        // The event is written whether or not a snapshot was taken, and its result counts toward
        // both event and timeline storage figures.
        boolean stored = recorder.writeTrimMemoryForSession(
                sessionId, stream, identity, event);
        if (stored) {
            capabilities.eventsStored++;
        } else {
            capabilities.eventsStorageFailed++;
        }
        recordTimelineWrite(stored, "trim", event.sequence);
    }

    /**
     * Writes the capability file at once only when the label actually changes; null is stored as
     * empty.
     */
    private void setTimelineState(String state) {
        String safeState = orEmpty(state);
        if (safeState.equals(capabilities.samplingState)) {
            return;
        }
        capabilities.samplingState = safeState;
        scheduleCapabilityWrite(true);
    }

    /**
     * Detailed process sampling is labelled by whether the last system sample was stored;
     * SUPPRESSED_STORAGE makes capabilityStatus report DEGRADED.
     */
    private void setStorageEnabled(boolean enabled) {
        String state = enabled ? "ENABLED" : "SUPPRESSED_STORAGE";
        if (state.equals(capabilities.detailedProcessSamplingState)) {
            return;
        }
        capabilities.detailedProcessSamplingState = state;
        scheduleCapabilityWrite(true);
    }

    /**
     * Due when no snapshot was taken yet, when the clock reads earlier than the last one, or when
     * at least 2000 ms have passed. Last 4000, now 5000 is not due; now 6000 is due.
     */
    static boolean isSampleDue(long lastSnapshotElapsedMs,
                               long nowElapsedRealtimeMs) {
        return lastSnapshotElapsedMs <= 0L
                || nowElapsedRealtimeMs < lastSnapshotElapsedMs
                || nowElapsedRealtimeMs - lastSnapshotElapsedMs >= MIN_SAMPLE_INTERVAL_MS;
    }

    /**
     * Last seen at 100000 ms: now 219999 is in grace (119999 < 120000), now 220000 is not.
     */
    private boolean isInGrace(long now) {
        return lastTargetSeenElapsedMs > 0L
                && now - lastTargetSeenElapsedMs < TARGET_GRACE_MS;
    }

    /**
     * Reacts to a change in the target set: live targets start a round at once unless one is
     * queued or running.
     */
    private void refreshTimeline() {
        long now = SystemClock.elapsedRealtime();
        boolean hasTargets = refreshTargets();
        if (hasTargets) {
            setTimelineState("ACTIVE");
            lastTargetSeenElapsedMs = now;
            if (!roundRunning && !roundScheduled) {
                scheduleRound(0L);
            }
            return;
        }
        // A running or queued round reschedules itself through scheduleNextRound, so here only the
        // INACTIVE label is set once grace is over.
        if (roundRunning || roundScheduled || !isInGrace(now)) {
            if (!isInGrace(now)) {
                setTimelineState("INACTIVE");
            }
            return;
        }
        // In grace with nothing pending, rounds resume after the shorter of the interval and the
        // remaining grace; seen 115 s ago gives a 5 s delay.
        setTimelineState("GRACE");
        scheduleRound(Math.min(ROUND_INTERVAL_MS, remainingGraceMs(now)));
    }

    /**
     * Does nothing while a round is queued, so the earlier deadline is kept; negative delays run
     * at once.
     */
    private void scheduleRound(long delayMs) {
        if (roundScheduled) {
            return;
        }
        roundScheduled = true;
        handler.postDelayed(roundRunnable, Math.max(0L, delayMs));
    }

    private void cancelPendingRound() {
        if (!roundScheduled) {
            return;
        }
        handler.removeCallbacks(roundRunnable);
        roundScheduled = false;
    }

    /**
     * Chains rounds after each round or trim snapshot; with no targets and grace over, nothing is
     * posted and the timeline stays stopped until refreshTimeline or a trim snapshot runs again.
     */
    private void scheduleNextRound(long now) {
        if (refreshTargets()) {
            setTimelineState("ACTIVE");
            lastTargetSeenElapsedMs = now;
            scheduleRound(ROUND_INTERVAL_MS);
            return;
        }
        if (isInGrace(now)) {
            setTimelineState("GRACE");
            scheduleRound(Math.min(ROUND_INTERVAL_MS, remainingGraceMs(now)));
            return;
        }
        setTimelineState("INACTIVE");
        Log.i(TAG, "memory timeline stopped after target Guest grace");
    }

    /**
     * Last seen 115000 ms ago leaves 5000 ms; past the window it stays at 0.
     */
    private long remainingGraceMs(long now) {
        return Math.max(0L, TARGET_GRACE_MS - (now - lastTargetSeenElapsedMs));
    }

    /**
     * A deferred request never displaces a queued write, while an immediate request replaces any
     * queued write with one posted at delay 0.
     */
    private void scheduleCapabilityWrite(boolean immediate) {
        long delayMs = immediate ? 0L : CAPABILITY_WRITE_DELAY_MS;
        if (capabilityWriteScheduled) {
            if (!immediate) {
                return;
            }
            handler.removeCallbacks(capabilityRunnable);
            capabilityWriteScheduled = false;
        }
        capabilityWriteScheduled = true;
        handler.postDelayed(capabilityRunnable, delayMs);
    }

    /**
     * Marks the file AVAILABLE and computes the summary before writing so a successful file
     * reports itself healthy; on failure the in-memory state becomes FAILED until the next attempt
     * resets it.
     */
    private void writeCapabilities() {
        capabilities.updatedWallTimeMs = System.currentTimeMillis();
        capabilities.updatedElapsedRealtimeMs = SystemClock.elapsedRealtime();
        capabilities.capabilityFileState = "AVAILABLE";
        capabilities.summaryStatus = capabilityStatus(capabilities);
        if (capabilityWriter.write(capabilities)) {
            return;
        }
        capabilities.capabilityFileState = "FAILED";
        capabilities.writeFailuresSinceCollectorStart++;
        // Logged on the first and every power-of-two failure.
        if (capabilities.writeFailuresSinceCollectorStart == 1L
                || (capabilities.writeFailuresSinceCollectorStart
                & (capabilities.writeFailuresSinceCollectorStart - 1L)) == 0L) {
            Log.w(TAG, "capabilities storage degraded failures="
                    + capabilities.writeFailuresSinceCollectorStart);
        }
        // Retries after 10 s unless another write got queued meanwhile; capabilityRunnable clears
        // the flag before this method runs, so the retry is normally posted.
        if (!capabilityWriteScheduled) {
            capabilityWriteScheduled = true;
            handler.postDelayed(capabilityRunnable, CAPABILITY_RETRY_DELAY_MS);
        }
    }

    /**
     * A snapshot counts as successful only when its debuggable flag is set; failed snapshots from
     * buildFailedSnapshot carry their error code in processName, which becomes the last error
     * code, and null becomes PROCESS_SNAPSHOT_FAILED. Guest and runtime-server results feed
     * separate counters.
     */
    private void recordRemoteMemory(boolean targetGuest, DebugMemoryInfo snapshot) {
        boolean success = snapshot != null && snapshot.debuggable;
        String status = success ? "AVAILABLE" : "FAILED";
        if (targetGuest) {
            boolean changed = !status.equals(capabilities.targetGuestProcessMemoryState);
            capabilities.targetGuestProcessMemoryState = status;
            capabilities.targetGuestProcessMemoryAttempts++;
            capabilities.targetGuestProcessMemoryLastAttemptElapsedRealtimeMs =
                    SystemClock.elapsedRealtime();
            if (success) {
                capabilities.targetGuestProcessMemorySuccesses++;
                capabilities.targetGuestProcessMemoryLastErrorCode = "";
            } else {
                capabilities.targetGuestProcessMemoryFailures++;
                capabilities.targetGuestProcessMemoryLastErrorCode = snapshot != null
                        ? truncateReason(snapshot.processName)
                        : "PROCESS_SNAPSHOT_FAILED";
            }
            // Writes at once when the state flips or on the first failure; repeated results of the
            // same kind wait for the deferral.
            scheduleCapabilityWrite(changed || !success
                    && capabilities.targetGuestProcessMemoryFailures == 1L);
            return;
        }
        boolean changed = !status.equals(capabilities.runtimeServerProcessMemoryState);
        capabilities.runtimeServerProcessMemoryState = status;
        capabilities.runtimeServerProcessMemoryAttempts++;
        capabilities.runtimeServerProcessMemoryLastAttemptElapsedRealtimeMs =
                SystemClock.elapsedRealtime();
        if (success) {
            capabilities.runtimeServerProcessMemorySuccesses++;
            capabilities.runtimeServerProcessMemoryLastErrorCode = "";
        } else {
            capabilities.runtimeServerProcessMemoryFailures++;
            capabilities.runtimeServerProcessMemoryLastErrorCode = snapshot != null
                    ? truncateReason(snapshot.processName)
                    : "PROCESS_SNAPSHOT_FAILED";
        }
        scheduleCapabilityWrite(changed || !success
                && capabilities.runtimeServerProcessMemoryFailures == 1L);
    }

    /**
     * Same bookkeeping for system memory reads, with a null sample reported as
     * SYSTEM_MEMORY_FAILED.
     */
    private void recordSystemMemory(SystemMemoryRecorder.SystemMemorySample sample) {
        boolean success = sample != null && sample.success;
        String status = success ? "AVAILABLE" : "FAILED";
        boolean changed = !status.equals(capabilities.systemMemoryState);
        capabilities.systemMemoryState = status;
        capabilities.systemMemoryAttempts++;
        capabilities.systemMemoryLastAttemptElapsedRealtimeMs =
                SystemClock.elapsedRealtime();
        if (success) {
            capabilities.systemMemorySuccesses++;
            capabilities.systemMemoryLastErrorCode = "";
        } else {
            capabilities.systemMemoryFailures++;
            capabilities.systemMemoryLastErrorCode = sample != null
                    ? truncateReason(sample.errorCode) : SYSTEM_MEMORY_FAILED;
        }
        scheduleCapabilityWrite(changed || !success
                && capabilities.systemMemoryFailures == 1L);
    }

    /**
     * The errorCode argument is the stream or record kind and only appears in the warning log; the
     * stored error code is fixed.
     */
    private void recordTimelineWrite(boolean stored,
                                     String errorCode,
                                     long sampleSequence) {
        capabilities.timelineWriteAttempts++;
        capabilities.timelineLastWriteElapsedRealtimeMs = SystemClock.elapsedRealtime();
        if (stored) {
            boolean changed = !"AVAILABLE".equals(capabilities.timelineStorageState);
            capabilities.timelineWriteSuccesses++;
            capabilities.timelineStorageState = "AVAILABLE";
            capabilities.timelineLastErrorCode = "";
            scheduleCapabilityWrite(changed || capabilities.timelineWriteAttempts == 1L);
            return;
        }
        boolean changed = !"FAILED".equals(capabilities.timelineStorageState);
        capabilities.timelineWriteFailures++;
        capabilities.timelineStorageState = "FAILED";
        capabilities.timelineLastErrorCode = "TIMELINE_STORAGE_WRITE_FAILED";
        scheduleCapabilityWrite(changed || capabilities.timelineWriteFailures == 1L);
        // Warnings are throttled to failure counts 1, 2, 4, 8 and so on; counts 3, 5, 6 and 7 stay
        // silent.
        timelineFailureCount++;
        if (timelineFailureCount == 1L
                || (timelineFailureCount & (timelineFailureCount - 1L)) == 0L) {
            Log.w(TAG, "memory timeline errorCode=STORAGE_DEGRADED failures="
                    + timelineFailureCount + " stream=" + errorCode
                    + " requestId=" + sampleSequence);
        }
    }

    /**
     * Failed and slow rounds write the capability file at once; an OK round only requests the
     * deferred write. A round of 12000 ms exceeds the 10000 ms interval and is counted as SLOW.
     */
    private void recordRoundResult(boolean success, long durationMs) {
        long duration = Math.max(0L, durationMs);
        capabilities.roundsCompleted++;
        capabilities.lastRoundDurationMs = duration;
        capabilities.maxRoundDurationMs = Math.max(
                capabilities.maxRoundDurationMs, duration);
        capabilities.lastRoundCompletedElapsedRealtimeMs =
                SystemClock.elapsedRealtime();
        if (!success) {
            capabilities.roundFailures++;
            capabilities.lastRoundStatus = "FAILED";
            scheduleCapabilityWrite(true);
            return;
        }
        if (duration > ROUND_INTERVAL_MS) {
            capabilities.slowRounds++;
            capabilities.lastRoundStatus = "SLOW";
            scheduleCapabilityWrite(true);
            return;
        }
        capabilities.lastRoundStatus = "OK";
        scheduleCapabilityWrite(false);
    }

    /**
     * Timeouts always force an immediate write; circuit-open skips are only counted and trigger
     * one if the open-circuit figures changed.
     */
    private void recordCircuitResult(CircuitBreaker.CallResult result) {
        if (result == null) {
            return;
        }
        boolean changed = false;
        if ("TIMEOUT".equals(result.status)) {
            capabilities.remoteTimeouts++;
            changed = true;
        } else if ("CIRCUIT_OPEN".equals(result.status)) {
            capabilities.remoteCircuitOpenSkips++;
        }
        changed = updateCircuitState() || changed;
        scheduleCapabilityWrite(changed);
    }

    /**
     * Counts open breakers across all holders; the label is INACTIVE whenever no live agent
     * exists, even if a breaker is open, and the return value tells whether count or label
     * changed.
     */
    private boolean updateCircuitState() {
        int open = 0;
        for (AgentHolder holder : agentHolders.values()) {
            if (holder.breaker.isOpen()) {
                open++;
            }
        }
        String state = capabilities.liveCollectibleAgentCount <= 0 ? "INACTIVE"
                : (open > 0 ? "OPEN" : "CLOSED");
        boolean changed = open != capabilities.openRemoteCircuitCount
                || !state.equals(capabilities.remoteCircuitState);
        capabilities.openRemoteCircuitCount = open;
        capabilities.remoteCircuitState = state;
        return changed;
    }

    /**
     * One timeline round: a system memory sample, then, if it was stored, this process's probe and
     * every guest snapshot, all under one request id.
     */
    private void runRound() {
        if (roundRunning) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        boolean hasTargets = refreshTargets();
        if (hasTargets) {
            setTimelineState("ACTIVE");
            lastTargetSeenElapsedMs = now;
        } else if (isInGrace(now)) {
            setTimelineState("GRACE");
        } else {
            setTimelineState("INACTIVE");
            Log.i(TAG, "memory timeline stopped: target Guest absent and grace complete");
            // Returning without scheduling ends the round chain.
            return;
        }
        roundRunning = true;
        capabilities.roundAttempts++;
        long requestId = sequence.getAndIncrement();
        long wallTimeMs = System.currentTimeMillis();
        // Guest records may still go under a session of their own launch token in
        // writeRoundRecords.
        String sessionId = brokerService.currentTargetSessionId();
        boolean success = false;
        try {
            SystemMemoryRecorder.SystemMemorySample system =
                    readSystemMemory(requestId, wallTimeMs, now);
            recordSystemMemory(system);
            boolean systemStored = recorder.writeSystemMemoryForSession(
                    sessionId, system);
            recordTimelineWrite(systemStored, "system", requestId);
            // Process records are written only after their system sample was stored, so each links
            // to a stored sample by request id.
            setStorageEnabled(systemStored);
            if (systemStored) {
                lastSystemMemoryRequestId = requestId;
                writeRoundRecords(requestId, wallTimeMs, sessionId);
            }
            // Storage failures do not fail the round; only a thrown exception counts as a round
            // failure.
            success = true;
        } catch (Throwable throwable) {
            Log.w(TAG, "memory timeline round failed", throwable);
        } finally {
            // Duration is measured and roundRunning cleared even when the round threw.
            long finishedAt = SystemClock.elapsedRealtime();
            long duration = Math.max(0L, finishedAt - now);
            if (duration > ROUND_INTERVAL_MS) {
                Log.w(TAG, "memory timeline slow round requestId="
                        + requestId + " durationMs=" + duration);
            }
            recordRoundResult(success, duration);
            roundRunning = false;
        }
        // The next round is timed from the end of this one, so slow rounds push later rounds back
        // rather than overlapping.
        lastSnapshotElapsedMs = SystemClock.elapsedRealtime();
        scheduleNextRound(lastSnapshotElapsedMs);
    }

    /**
     * Like a round but for one process: this collector itself for its own trims, or the single
     * target for a guest trim. Returns request id 0 and not stored when a round is running.
     */
    private TrimResult triggerSnapshot(ProcessTarget target, String sessionId) {
        if (roundRunning) {
            return new TrimResult(0L, false);
        }
        roundRunning = true;
        long requestId = sequence.getAndIncrement();
        long now = SystemClock.elapsedRealtime();
        long wallTimeMs = System.currentTimeMillis();
        String stream = STREAM_RUNTIME_SERVER;
        boolean stored = false;
        try {
            SystemMemoryRecorder.SystemMemorySample system =
                    readSystemMemory(requestId, wallTimeMs, now);
            recordSystemMemory(system);
            boolean systemStored = recorder.writeSystemMemoryForSession(
                    sessionId, system);
            recordTimelineWrite(systemStored, "system", requestId);
            setStorageEnabled(systemStored);
            if (systemStored) {
                lastSystemMemoryRequestId = requestId;
                if (target == null) {
                    long start = SystemClock.elapsedRealtime();
                    // The same self probe a round uses, recorded under the runtime_server stream
                    // with selfIdentity.
                    DebugMemoryInfo info = MemoryProbe.probe(requestId, -1, -2,
                            packageName, processName, startedUptimeMs);
                    long finish = SystemClock.elapsedRealtime();
                    recordRemoteMemory(false, info);
                    stored = recorder.writeProcessMemoryForSession(sessionId,
                            STREAM_RUNTIME_SERVER, selfIdentity, wallTimeMs, start, finish, info);
                } else {
                    // Goes through the target's circuit breaker, so an unresponsive agent ends in
                    // a failed snapshot rather than an exception here.
                    SnapshotResult result = collectProcessSnapshot(requestId, target);
                    recordRemoteMemory(true, result.snapshot);
                    stream = STREAM_GUEST;
                    stored = recorder.writeProcessMemoryForSession(
                            sessionId, stream, target.toIdentity(),
                            System.currentTimeMillis(), result.startedMs,
                            result.finishedMs, result.snapshot);
                }
                recordTimelineWrite(stored, stream, requestId);
            }
        } catch (Throwable throwable) {
            Log.w(TAG, "trim-triggered memory snapshot failed", throwable);
        } finally {
            roundRunning = false;
        }
        // Rescheduling also happens after a thrown exception, keeping the round chain alive.
        lastSnapshotElapsedMs = SystemClock.elapsedRealtime();
        scheduleNextRound(lastSnapshotElapsedMs);
        return new TrimResult(requestId, stored);
    }

    /**
     * Writes this process's probe first, then one record per collectible target in pid order, each
     * requested one after another on the handler thread.
     */
    private void writeRoundRecords(long requestId,
                                   long requestWallTimeMs,
                                   String sessionId) {
        long ownerStart = SystemClock.elapsedRealtime();
        DebugMemoryInfo owner = MemoryProbe.probe(requestId, -1, -2,
                packageName, processName, startedUptimeMs);
        long ownerFinish = SystemClock.elapsedRealtime();
        recordRemoteMemory(false, owner);
        boolean ownerStored = recorder.writeProcessMemoryForSession(sessionId,
                STREAM_RUNTIME_SERVER, selfIdentity, requestWallTimeMs, ownerStart, ownerFinish,
                owner);
        recordTimelineWrite(ownerStored, STREAM_RUNTIME_SERVER, requestId);
        // The target list is fetched again rather than reused from refreshTargets, and any new
        // target gets a holder in getOrCreateAgent.
        List<ProcessTarget> targets = filterValidTargets(
                brokerService.snapshotCollectorTargets());
        for (ProcessTarget target : targets) {
            SnapshotResult result = collectProcessSnapshot(requestId, target);
            recordRemoteMemory(true, result.snapshot);
            String targetSessionId = brokerService.sessionIdForLaunchToken(
                    target.launchToken);
            // A launch token with no known session falls back to the round's session.
            if (targetSessionId.isEmpty()) {
                targetSessionId = sessionId;
            }
            boolean guestStored = recorder.writeProcessMemoryForSession(
                    targetSessionId, STREAM_GUEST, target.toIdentity(),
                    System.currentTimeMillis(), result.startedMs,
                    result.finishedMs, result.snapshot);
            recordTimelineWrite(guestStored, STREAM_GUEST, requestId);
        }
    }

    /**
     * Re-reads the broker's targets, prunes holders of vanished agents, updates live-agent counts
     * and target labels, and reports whether any collectible target is live.
     */
    private boolean refreshTargets() {
        int previousLiveAgents = capabilities.liveCollectibleAgentCount;
        List<ProcessTarget> targets = filterValidTargets(
                brokerService.snapshotCollectorTargets());
        int liveAgents = targets.size();
        pruneAgents(targets);
        String targetsKey = targetsKey(targets);
        boolean targetsChanged = !targetsKey.equals(lastTargetsKey);
        lastTargetsKey = targetsKey;
        capabilities.liveCollectibleAgentCount = liveAgents;
        boolean remoteStateChanged = false;
        // A changed target set with live agents resets both guest labels to REGISTERED, which
        // capabilityStatus reports as INITIALIZING until a snapshot result replaces it.
        if (liveAgents > 0 && targetsChanged) {
            capabilities.targetGuestProcessMemoryState = "REGISTERED";
            capabilities.targetGuestForwardingState = "REGISTERED";
            remoteStateChanged = true;
        } else if (liveAgents == 0) {
            String nextRemoteState = "INACTIVE";
            remoteStateChanged = !nextRemoteState.equals(
                    capabilities.targetGuestProcessMemoryState)
                    || !nextRemoteState.equals(capabilities.targetGuestForwardingState);
            if (remoteStateChanged) {
                capabilities.targetGuestProcessMemoryState = nextRemoteState;
                capabilities.targetGuestForwardingState = nextRemoteState;
            }
        }
        // Any change in count, set or labels writes the capability file at once.
        if (liveAgents != previousLiveAgents || targetsChanged
                || remoteStateChanged) {
            scheduleCapabilityWrite(true);
        }
        updateCircuitState();
        return liveAgents > 0;
    }

    /**
     * Drops every holder whose processInstanceId is no longer listed or whose agent binder
     * changed, resetting its breaker; when two targets share an instance id, the later one's
     * binder is the one compared.
     */
    private void pruneAgents(List<ProcessTarget> targets) {
        Set<String> liveKeys = new HashSet<>();
        Map<String, IBinder> targetBinders = new HashMap<>();
        for (ProcessTarget target : targets) {
            liveKeys.add(target.processInstanceId);
            targetBinders.put(target.processInstanceId, binderOf(target.agent));
        }
        Iterator<Map.Entry<String, AgentHolder>> iterator =
                agentHolders.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, AgentHolder> entry = iterator.next();
            AgentHolder holder = entry.getValue();
            IBinder targetBinder = targetBinders.get(entry.getKey());
            if (!liveKeys.contains(entry.getKey()) || !holder.matches(targetBinder)) {
                holder.close();
                iterator.remove();
            }
        }
    }

    /**
     * Never throws: a missing ActivityManager or any failure comes back as an unsuccessful sample
     * with SYSTEM_MEMORY_FAILED and a described exception.
     */
    private SystemMemoryRecorder.SystemMemorySample readSystemMemory(long sequence,
                                                                     long wallTimeMs,
                                                                     long elapsedRealtimeMs) {
        SystemMemoryRecorder.SystemMemorySample sample =
                new SystemMemoryRecorder.SystemMemorySample();
        sample.sequence = sequence;
        sample.bootSessionId = brokerService.bootSessionId();
        sample.wallTimeMs = wallTimeMs;
        sample.elapsedRealtimeMs = elapsedRealtimeMs;
        try {
            if (activityManager == null) {
                throw new IllegalStateException("ActivityManager unavailable");
            }
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            sample.totalMemBytes = memoryInfo.totalMem;
            sample.availMemBytes = memoryInfo.availMem;
            sample.thresholdBytes = memoryInfo.threshold;
            sample.lowMemory = memoryInfo.lowMemory;
            sample.success = true;
        } catch (Throwable throwable) {
            sample.success = false;
            sample.errorCode = SYSTEM_MEMORY_FAILED;
            sample.errorMessage = describe(throwable);
        }
        return sample;
    }

    /**
     * Always returns a result with a non-null snapshot: every failure path is turned into a
     * synthesized failed snapshot carrying an error code and detail, and startedMs/finishedMs span
     * the whole attempt.
     */
    private SnapshotResult collectProcessSnapshot(long requestId,
                                                  ProcessTarget target) {
        long startedAt = SystemClock.elapsedRealtime();
        try {
            AgentHolder holder = getOrCreateAgent(target);
            CircuitBreaker.CallResult call = holder.breaker.call(
                    new CircuitBreaker.AgentCall() {
                        @Override
                        public DebugMemoryInfo run() throws Exception {
                            return requestSnapshot(requestId, target);
                        }
                    }, AGENT_TIMEOUT_MS);
            recordCircuitResult(call);
            // The detail records whether the agent binder was still alive when the timeout was
            // seen.
            if ("TIMEOUT".equals(call.status)) {
                DebugMemoryInfo snapshot = buildFailedSnapshot(
                        requestId, target, PROCESS_AGENT_TIMEOUT,
                        "timeoutMs=" + AGENT_TIMEOUT_MS + "; binderAlive="
                                + isBinderAlive(target.agent),
                        startedAt);
                return new SnapshotResult(snapshot, startedAt,
                        SystemClock.elapsedRealtime());
            }
            if ("CIRCUIT_OPEN".equals(call.status)) {
                DebugMemoryInfo snapshot = buildFailedSnapshot(requestId, target,
                        PROCESS_AGENT_CIRCUIT_OPEN, "waiting for outstanding reply or "
                                + "process instance change", startedAt);
                return new SnapshotResult(snapshot, startedAt,
                        SystemClock.elapsedRealtime());
            }
            if ("FAILED".equals(call.status)) {
                String code;
                String detail;
                // A SecurityException comes from requestSnapshot's callback check and is reported
                // as an identity mismatch; a RemoteException is split by binder liveness into
                // transaction unavailable or remote error. Both reset the breaker and recount open
                // circuits.
                if (call.error instanceof RemoteException
                        || call.error instanceof SecurityException) {
                    holder.breaker.reset();
                    updateCircuitState();
                    boolean binderAlive = isBinderAlive(target.agent);
                    code = call.error instanceof SecurityException
                            ? PROCESS_SNAPSHOT_IDENTITY_MISMATCH
                            : (binderAlive ? PROCESS_AGENT_TRANSACTION_UNAVAILABLE
                                    : PROCESS_AGENT_REMOTE_ERROR);
                    detail = "binderAlive=" + binderAlive + "; "
                            + describeOrUnknown(call.error);
                } else {
                    code = "PROCESS_SNAPSHOT_FAILED";
                    detail = describeOrUnknown(call.error);
                }
                DebugMemoryInfo snapshot = buildFailedSnapshot(
                        requestId, target, code, detail, startedAt);
                return new SnapshotResult(snapshot, startedAt,
                        SystemClock.elapsedRealtime());
            }
            DebugMemoryInfo snapshot = call.value;
            // A completed call with no value is reported as PROCESS_AGENT_RETURNED_NULL.
            if (snapshot == null) {
                return new SnapshotResult(buildFailedSnapshot(
                        requestId, target, PROCESS_AGENT_RETURNED_NULL, "agent returned null", startedAt),
                        startedAt, SystemClock.elapsedRealtime());
            }
            // The snapshot is checked against the target again here, on top of the check inside
            // the callback.
            String identityError = identityMismatch(requestId, target, snapshot);
            if (!isNullOrEmpty(identityError)) {
                return new SnapshotResult(buildFailedSnapshot(
                        requestId, target, PROCESS_SNAPSHOT_IDENTITY_MISMATCH, identityError, startedAt),
                        startedAt, SystemClock.elapsedRealtime());
            }
            return new SnapshotResult(snapshot, startedAt,
                    SystemClock.elapsedRealtime());
        } catch (Throwable throwable) {
            return new SnapshotResult(buildFailedSnapshot(requestId, target,
                    "PROCESS_SNAPSHOT_FAILED", describe(throwable), startedAt),
                    startedAt, SystemClock.elapsedRealtime());
        }
    }

    /**
     * DebugMemoryInfo fields carry identity: timestamp is the request id, uid the user id, userId
     * the vuid, flags the vpid, summary the package, detail the process, source the launch token,
     * pss the start ticks, privateDirty the capture nanos, trimmed the bound flag and versionName
     * the source tag. Checks run in this order and describe the first mismatch; an empty string
     * means all match.
     */
    static String identityMismatch(long requestId,
                                   ProcessTarget target,
                                   DebugMemoryInfo snapshot) {
        if (snapshot.timestamp != requestId) {
            return "requestId expected=" + requestId
                    + " actual=" + snapshot.timestamp;
        }
        if (snapshot.pid != target.pid) {
            return "pid expected=" + target.pid + " actual=" + snapshot.pid;
        }
        if (snapshot.uid != target.userId) {
            return "userId expected=" + target.userId
                    + " actual=" + snapshot.uid;
        }
        if (snapshot.userId != target.vuid) {
            return "vuid expected=" + target.vuid
                    + " actual=" + snapshot.userId;
        }
        if (snapshot.flags != target.vpid) {
            return "vpid expected=" + target.vpid
                    + " actual=" + snapshot.flags;
        }
        // An empty expected package or process name skips that comparison.
        if (!isNullOrEmpty(target.packageName)
                && !target.packageName.equals(snapshot.summary)) {
            return "package expected=" + target.packageName
                    + " actual=" + nullToEmpty(snapshot.summary);
        }
        if (!isNullOrEmpty(target.processName)
                && !target.processName.equals(snapshot.detail)) {
            return "process expected=" + target.processName
                    + " actual=" + nullToEmpty(snapshot.detail);
        }
        // Launch tokens are always compared, with null treated as empty.
        if (!nullToEmpty(target.launchToken)
                .equals(nullToEmpty(snapshot.source))) {
            return "launch_token_mismatch";
        }
        // Compared only when both sides are positive, so a value unknown on either side does not
        // fail the check.
        if (target.processStartTicks > 0L && snapshot.pss > 0L
                && target.processStartTicks != snapshot.pss) {
            return "processStartTicks expected=" + target.processStartTicks
                    + " actual=" + snapshot.pss;
        }
        if (target.selfCapturedElapsedRealtimeNanos > 0L && snapshot.privateDirty > 0L
                && target.selfCapturedElapsedRealtimeNanos != snapshot.privateDirty) {
            return "selfCapturedElapsedRealtimeNanos expected="
                    + target.selfCapturedElapsedRealtimeNanos + " actual=" + snapshot.privateDirty;
        }
        // A target known to have its application bound requires the snapshot to report it bound;
        // an unbound target accepts either.
        if (target.guestApplicationBound && !snapshot.trimmed) {
            return "guestApplicationBound_regressed";
        }
        if (!"debug_memory_info_self".equals(snapshot.versionName)) {
            return "source expected=debug_memory_info_self actual="
                    + nullToEmpty(snapshot.versionName);
        }
        return "";
    }

    /**
     * Asks the agent for a snapshot and blocks the calling thread until the first callback
     * arrives, then returns the snapshot or throws the SecurityException the callback recorded.
     */
    private DebugMemoryInfo requestSnapshot(final long requestId,
                                            final ProcessTarget target)
            throws Exception {
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<DebugMemoryInfo> snapshotRef = new AtomicReference<>();
        final AtomicReference<Exception> errorRef = new AtomicReference<>();
        IProcessMemoryDiagnosticsCallback.Stub callback =
                new IProcessMemoryDiagnosticsCallback.Stub() {
                    @Override
                    public synchronized void onSnapshot(DebugMemoryInfo snapshot) {
                        // Only the first reply counts; later or concurrent callbacks see the
                        // released latch and return, and synchronized keeps two replies from
                        // racing.
                        if (latch.getCount() == 0L) {
                            return;
                        }
                        String callbackError = snapshotCallbackError(
                                Binder.getCallingUid(), android.os.Process.myUid(),
                                requestId, target, snapshot);
                        if (!callbackError.isEmpty()) {
                            errorRef.set(new SecurityException(callbackError));
                        } else {
                            snapshotRef.set(snapshot);
                        }
                        latch.countDown();
                    }
                };
        target.agent.requestProcessMemory(requestId, callback);
        latch.await();
        if (errorRef.get() != null) {
            throw errorRef.get();
        }
        return snapshotRef.get();
    }

    /**
     * The caller uid must equal this process's uid; a null snapshot or any identity mismatch is
     * reported as a callback identity mismatch.
     */
    static String snapshotCallbackError(int callerUid,
                                        int ownUid,
                                        long requestId,
                                        ProcessTarget target,
                                        DebugMemoryInfo snapshot) {
        if (callerUid != ownUid) {
            return "snapshot_callback_caller_mismatch";
        }
        return snapshot != null
                && identityMismatch(requestId, target, snapshot).isEmpty()
                ? "" : "snapshot_callback_identity_mismatch";
    }

    /**
     * Reuses the holder while the agent binder matches; otherwise the old holder is closed and a
     * fresh breaker starts for the new binder.
     */
    private AgentHolder getOrCreateAgent(ProcessTarget target) {
        IBinder binder = binderOf(target.agent);
        AgentHolder holder = agentHolders.get(target.processInstanceId);
        if (holder == null || !holder.matches(binder)) {
            if (holder != null) {
                holder.close();
            }
            holder = new AgentHolder(binder, new CircuitBreaker());
            agentHolders.put(target.processInstanceId, holder);
            updateCircuitState();
        }
        return holder;
    }

    /**
     * Copies every identity field in the layout identityMismatch checks, so a failed record still
     * matches its target and is attributed to it. Timing reuses memory fields: nativeHeap holds
     * the phase start, graphics the current time, javaHeap their difference, e.g. 1000 and 3100
     * give 2100.
     */
    private DebugMemoryInfo buildFailedSnapshot(long requestId,
                                                ProcessTarget target,
                                                String errorCode,
                                                String errorMessage,
                                                long phaseStartedAt) {
        DebugMemoryInfo info = new DebugMemoryInfo();
        info.timestamp = requestId;
        info.debuggable = false;
        info.processName = nullToEmpty(errorCode);
        info.packageName = truncate(nullToEmpty(errorMessage));
        info.versionName = "debug_memory_info_self";
        info.pid = target.pid;
        info.uid = target.userId;
        info.userId = target.vuid;
        info.flags = target.vpid;
        info.summary = target.packageName;
        info.detail = target.processName;
        info.source = target.launchToken;
        info.pss = target.processStartTicks;
        info.privateDirty = target.selfCapturedElapsedRealtimeNanos;
        info.trimmed = target.guestApplicationBound;
        info.dalvikHeap = 0L;
        info.nativeHeap = phaseStartedAt;
        info.graphics = SystemClock.elapsedRealtime();
        info.javaHeap = Math.max(0L, info.graphics - info.nativeHeap);
        info.loadedLibraries = new String[0];
        info.threadNames = new String[0];
        return info;
    }

    /**
     * False for a null agent or when asking the binder throws.
     */
    private static boolean isBinderAlive(IProcessMemoryDiagnosticsAgent agent) {
        try {
            return agent != null && agent.asBinder().isBinderAlive();
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }

    static String orEmpty(String value) {
        return nullToEmpty(value);
    }

    private static String nullToEmpty(String value) {
        return value != null ? value : "";
    }

    /**
     * Clears the flag before running so scheduleNextRound inside runRound can post the next round.
     */
    private final Runnable roundRunnable = new Runnable() {
        @Override
        public void run() {
            roundScheduled = false;
            runRound();
        }
    };

    /**
     * Clears the flag before writing so a failed write can post its retry.
     */
    private final Runnable capabilityRunnable = new Runnable() {
        @Override
        public void run() {
            capabilityWriteScheduled = false;
            writeCapabilities();
        }
    };

    /**
     * Pairs an agent binder with the circuit breaker used for its calls; close only resets the
     * breaker.
     */
    private static final class AgentHolder {
        final CircuitBreaker breaker;
        final IBinder binder;

        AgentHolder(IBinder binder, CircuitBreaker breaker) {
            this.binder = binder;
            this.breaker = breaker;
        }

        void close() {
            breaker.reset();
        }

        /**
         * Same reference or equals counts as a match, so two nulls match, while a null stored
         * binder matches nothing else and a throwing equals counts as no match.
         */
        boolean matches(IBinder target) {
            if (binder == target) {
                return true;
            }
            try {
                return binder != null && binder.equals(target);
            } catch (Throwable ignored) {
                return false;
            }
        }
    }

    /**
     * Snapshot plus the elapsed-realtime bounds of the attempt that produced it.
     */
    private static final class SnapshotResult {
        final DebugMemoryInfo snapshot;
        final long startedMs;
        final long finishedMs;

        SnapshotResult(DebugMemoryInfo snapshot, long startedMs, long finishedMs) {
            this.snapshot = snapshot;
            this.startedMs = startedMs;
            this.finishedMs = finishedMs;
        }
    }

    /**
     * A request id of 0 with stored false means no snapshot was taken.
     */
    private static final class TrimResult {
        final long requestId;
        final boolean stored;

        TrimResult(long requestId, boolean stored) {
            this.requestId = requestId;
            this.stored = stored;
        }
    }

    /**
     * Immutable view of one guest process registration; string fields are normalized to empty so
     * comparisons and keys need no null checks.
     */
    static final class ProcessTarget {
        final int userId;
        final int vuid;
        final int vpid;
        final int pid;
        final String packageName;
        final String processName;
        final String launchToken;
        final long processStartTicks;
        final long selfCapturedElapsedRealtimeNanos;
        final boolean guestApplicationBound;
        final long registeredAtMs;
        final String bootSessionId;
        final String processInstanceId;
        final String hostProcessName;
        final String identityConfidence;
        final IProcessMemoryDiagnosticsAgent agent;

        ProcessTarget(int userId,
                      int vuid,
                      int vpid,
                      int pid,
                      String packageName,
                      String processName,
                      String launchToken,
                      long processStartTicks,
                      long selfCapturedElapsedRealtimeNanos,
                      boolean guestApplicationBound,
                      long registeredAtMs,
                      String bootSessionId,
                      String processInstanceId,
                      String hostProcessName,
                      String identityConfidence,
                      IProcessMemoryDiagnosticsAgent agent) {
            this.userId = userId;
            this.vuid = vuid;
            this.vpid = vpid;
            this.pid = pid;
            this.packageName = orEmpty(packageName);
            this.processName = orEmpty(processName);
            this.launchToken = orEmpty(launchToken);
            this.processStartTicks = processStartTicks;
            this.selfCapturedElapsedRealtimeNanos = selfCapturedElapsedRealtimeNanos;
            this.guestApplicationBound = guestApplicationBound;
            this.registeredAtMs = registeredAtMs;
            this.bootSessionId = orEmpty(bootSessionId);
            this.processInstanceId = orEmpty(processInstanceId);
            this.hostProcessName = orEmpty(hostProcessName);
            this.identityConfidence = orEmpty(identityConfidence);
            this.agent = agent;
        }

        /**
         * Collectible only for the target package, an instance id of exactly 24 characters and
         * VERIFIED or STRONG identity confidence; anything else is ignored by rounds and trims.
         */
        boolean isCollectible() {
            return isTargetPackage()
                    && processInstanceId.length() == 24
                    && ("VERIFIED".equals(identityConfidence) || "STRONG".equals(identityConfidence));
        }

        boolean isTargetPackage() {
            return TARGET_PACKAGE.equals(packageName);
        }

        /**
         * Argument order matches the selfIdentity construction, with the host process name in the
         * third slot.
         */
        SystemMemoryRecorder.ProcessIdentity toIdentity() {
            return new SystemMemoryRecorder.ProcessIdentity(
                    bootSessionId, processInstanceId, hostProcessName, pid, packageName,
                    processName, userId, vuid, vpid, identityConfidence, processStartTicks);
        }
    }

    /**
     * DEGRADED wins over INITIALIZING, which wins over OK. The counters checked here never
     * decrease in this class, so once any failure is counted the status stays DEGRADED for the
     * collector's lifetime even after recovery.
     */
    static String capabilityStatus(
            CapabilityStateWriter.CapabilitySnapshot capabilities) {
        if ("FAILED".equals(capabilities.runtimeServerObserverState)
                || "FAILED".equals(capabilities.systemMemoryState)
                || "FAILED".equals(capabilities.runtimeServerProcessMemoryState)
                || "FAILED".equals(capabilities.targetGuestProcessMemoryState)
                || "OPEN".equals(capabilities.remoteCircuitState)
                || "SUPPRESSED_STORAGE".equals(
                        capabilities.detailedProcessSamplingState)
                || "FAILED".equals(capabilities.processStorageState)
                || "FAILED".equals(capabilities.diagnosticStorageState)
                || "FAILED".equals(capabilities.timelineStorageState)
                || capabilities.runtimeServerProcessMemoryFailures > 0L
                || capabilities.targetGuestProcessMemoryFailures > 0L
                || capabilities.systemMemoryFailures > 0L
                || capabilities.remoteTimeouts > 0L
                || capabilities.roundFailures > 0L
                || capabilities.slowRounds > 0L
                || capabilities.processStorageWriteFailures > 0L
                || capabilities.diagnosticStorageWriteFailures > 0L
                || capabilities.timelineWriteFailures > 0L
                || capabilities.writeFailuresSinceCollectorStart > 0L) {
            return "DEGRADED";
        }
        // Reports INITIALIZING while any of these states still reads UNKNOWN or the target guest
        // is only REGISTERED.
        if ("UNKNOWN".equals(capabilities.runtimeServerObserverState)
                || "UNKNOWN".equals(capabilities.systemMemoryState)
                || "UNKNOWN".equals(
                        capabilities.runtimeServerProcessMemoryState)
                || "UNKNOWN".equals(capabilities.timelineStorageState)
                || "UNKNOWN".equals(capabilities.diagnosticStorageState)
                || "UNKNOWN".equals(
                        capabilities.detailedProcessSamplingState)
                || "REGISTERED".equals(
                        capabilities.targetGuestProcessMemoryState)) {
            return "INITIALIZING";
        }
        return "OK";
    }

    /**
     * Keeps collectible targets and sorts them by pid so both the round order and targetsKey stay
     * stable across calls; an empty input yields an empty list.
     */
    static List<ProcessTarget> filterValidTargets(List<ProcessTarget> targets) {
        ArrayList<ProcessTarget> valid = new ArrayList<>();
        for (ProcessTarget target : targets) {
            if (target.isCollectible()) {
                valid.add(target);
            }
        }
        Collections.sort(valid, new Comparator<ProcessTarget>() {
            @Override
            public int compare(ProcessTarget first, ProcessTarget second) {
                return Integer.compare(first.pid, second.pid);
            }
        });
        return valid;
    }

    /**
     * Pids 200 and 100 produce "100:<id>:<hash>|200:<id>:<hash>" after sorting; a new agent binder
     * for the same process changes the hash and so the key.
     */
    static String targetsKey(List<ProcessTarget> targets) {
        StringBuilder builder = new StringBuilder();
        for (ProcessTarget target : targets) {
            if (builder.length() > 0) {
                builder.append('|');
            }
            builder.append(target.pid);
            builder.append(':');
            builder.append(target.processInstanceId);
            builder.append(':');
            builder.append(identityHash(target.agent));
        }
        return builder.toString();
    }

    /**
     * 0 stands for a missing or unreadable binder.
     */
    private static int identityHash(IProcessMemoryDiagnosticsAgent agent) {
        IBinder binder = binderOf(agent);
        return binder != null ? System.identityHashCode(binder) : 0;
    }

    /**
     * Null for a null agent or when asBinder throws.
     */
    private static IBinder binderOf(IProcessMemoryDiagnosticsAgent agent) {
        try {
            return agent != null ? agent.asBinder() : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Simple class name and message, cut to 240 characters, e.g.
     * "IllegalStateException:ActivityManager unavailable".
     */
    private static String describe(Throwable throwable) {
        return truncate(throwable.getClass().getSimpleName()
                + ":" + nullToEmpty(throwable.getMessage()));
    }

    private static String describeOrUnknown(Throwable throwable) {
        return throwable != null ? describe(throwable) : "unknown_failure";
    }

    private static String truncate(String value) {
        return value.length() > MAX_DETAIL_LENGTH ? value.substring(0, MAX_DETAIL_LENGTH) : value;
    }

    /**
     * Replaces line breaks with underscores and caps at 96 characters, keeping error codes on one
     * line.
     */
    private static String truncateReason(String value) {
        String safe = nullToEmpty(value).replace('\n', '_').replace('\r', '_');
        return safe.length() > 96 ? safe.substring(0, 96) : safe;
    }
}
