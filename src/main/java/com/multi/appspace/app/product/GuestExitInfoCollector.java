/*
 * Collects this app's process-exit history into an ExitInbox on one low-priority worker thread,
 * driven by events that EventLogger hands to the sink installed by start. Each trigger records its
 * pid, updates the RetryBackoff and reschedules the single pending scan. A scan writes every exit
 * record of this uid once per fingerprint, then reads traces for at most four exits still lacking
 * one, exits of the triggering pid first. The schedule, trigger pid and scheduled task are guarded
 * by the collector's monitor, while the store and fingerprint map are used only by scans.
 */
package com.multi.appspace.app.product;

import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.multi.appspace.runtime.server.am.EventLogger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class GuestExitInfoCollector {
    private static final String logTag = "GuestExitInfoCollector";

    /**
     * Exits past this cap keep their state unchanged, so later scans pick them up.
     */
    private static final int maxAttachmentCapturesPerRun = 4;

    private final ScheduledThreadPoolExecutor executor;
    private final RetryBackoff schedule = new RetryBackoff();
    /**
     * Kept in access order and capped at 256: adding a 257th fingerprint drops the least recently
     * looked-up one, and that exit, if seen again, starts with fresh state and is written to the
     * store again.
     */
    private final Map<String, PublishedState> seenRecords = new LinkedHashMap<String, PublishedState>(256, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, PublishedState> eldest) {
            return size() > 256;
        }
    };

    private final Context context;

    private ExitInbox store;
    private int triggerPid;
    private boolean storeOpened;
    private ScheduledFuture<?> scheduledTask;

    private GuestExitInfoCollector(Context context) {
        this.context = context;
        // One worker thread, so scans never overlap; cancelled tasks leave the queue, and the idle
        // thread exits after 30 seconds.
        this.executor = new ScheduledThreadPoolExecutor(1, GuestExitInfoCollector::newWorkerThread);
        this.executor.setRemoveOnCancelPolicy(true);
        this.executor.setKeepAliveTime(30, TimeUnit.SECONDS);
        this.executor.allowCoreThreadTimeOut(true);
    }

    public static void notifyTrigger(int triggerPid, String source, long before, long result) {
        recordTrigger(triggerPid, source, before, result);
    }

    /**
     * Callers hold the monitor. A blocked schedule keeps the current task; otherwise it is
     * cancelled without interrupting a running scan and replaced, unless nextAllowedTime is
     * Long.MAX_VALUE. Delay example: nextAllowedTime 5000 at elapsed time 3200 gives 1800 ms, and
     * a time already passed runs at once.
     */
    private void rescheduleScan() {
        if (schedule.blocked) {
            return;
        }
        Future<?> prior = scheduledTask;
        if (prior != null) {
            prior.cancel(false);
        }
        scheduledTask = null;
        if (schedule.nextAllowedTime == Long.MAX_VALUE) {
            return;
        }
        scheduledTask = executor.schedule(
                this::runScheduledScan,
                Math.max(0, schedule.nextAllowedTime - SystemClock.elapsedRealtime()),
                TimeUnit.MILLISECONDS
        );
    }

    private void scanExitInfo(long generation, int triggerPid) throws Exception {
        if (store == null) {
            store = new ExitInbox(context.getFilesDir());
        }
        // recoverStaging runs once per collector, before the first write.
        if (!storeOpened) {
            store.recoverStaging();
            storeOpened = true;
        }

        long started = System.currentTimeMillis();
        // Sampled before eviction so the log reports only this scan's pruning.
        int prunedBefore = store.getEvicted();
        store.evictToFit(started, 0, 0, 0);

        ExitInfoRecord.HostBuildInfo build = ExitReader.toAppInfo(ExitReader.currentPackageInfo());
        List<ApplicationExitInfo> exits = ExitReader.historicalExitReasons(context);

        List<PendingCapture> pending = new ArrayList<>();
        int published = 0;
        int captured = 0;
        int rejected = 0;
        int failed = 0;
        // First pass: drop other uids, write each new fingerprint once, and queue exits whose
        // trace is NOT_CAPTURED; a failing exit is counted and skipped.
        for (ApplicationExitInfo appExit : exits) {
            try {
                ExitInfoRecord record = ExitInfoRecord.fromExitInfo(appExit, build, started);
                if (!ExitReader.matchesUid(record, android.os.Process.myUid())) {
                    rejected++;
                    continue;
                }

                PublishedState state = seenRecords.get(record.exitFingerprint);
                if (state == null) {
                    state = new PublishedState();
                    seenRecords.put(record.exitFingerprint, state);
                }
                if (!state.published) {
                    store.write(record, null, started);
                    state.published = true;
                    published++;
                }
                // An exit whose trace was too large in this generation waits until the schedule's
                // generation changes.
                if (state.captured || state.lastTriggerTime == generation) {
                    continue;
                }
                if ("NOT_CAPTURED".equals(record.trace.state)) {
                    pending.add(new PendingCapture(appExit, record, state));
                }
            } catch (Exception ex) {
                failed++;
            }
        }

        // Exits of the triggering process are captured first.
        pending.sort((a, b) -> compareByTrigger(triggerPid, a, b));
        // Counts attempts, not successes; the stable sort above keeps history order within each
        // group.
        int attachmentCaptures = 0;
        for (PendingCapture capture : pending) {
            if (attachmentCaptures >= maxAttachmentCapturesPerRun) {
                break;
            }
            attachmentCaptures++;
            ExitReader.ReadResult tracePayload = ExitReader.readTrace(
                    capture.exitInfo,
                    capture.record,
                    started,
                    0x400000
            );
            try {
                // Each attempt rewrites the record with the trace outcome. An attachment marks the
                // exit captured for good, TRACE_TOO_LARGE parks it for this generation, and any
                // other outcome leaves it for the next scan.
                store.write(capture.record.withTrace(tracePayload.reason), tracePayload.attachment, started);
                published++;
                if (tracePayload.attachment != null) {
                    capture.state.captured = true;
                    captured++;
                } else if ("TRACE_TOO_LARGE".equals(tracePayload.reason.state)) {
                    capture.state.lastTriggerTime = generation;
                }
            } catch (Exception ex) {
                failed++;
            }
        }

        // deferredAttachments is the overflow past the per-run cap, e.g. 6 pending exits give 2
        // left for later scans.
        Log.i(logTag, "scan observerPid=" + android.os.Process.myPid()
                + " triggerPid=" + triggerPid
                + " scanned=" + exits.size()
                + " published=" + published
                + " captured=" + captured
                + " rejected=" + rejected
                + " failed=" + failed
                + " pruned=" + (store.getEvicted() - prunedBefore)
                + " pending=" + store.countReady()
                + " deferredAttachments=" + Math.max(0, pending.size() - maxAttachmentCapturesPerRun));
    }

    /**
     * Each call makes a new collector with its own executor; the sink forwards only the pid of
     * each event.
     */
    public static void start(Context context) {
        GuestExitInfoCollector collector = new GuestExitInfoCollector(context);
        EventLogger.setSink((pid, source, before, result) -> dispatchTrigger(collector, pid, source, before, result));
    }

    private static final class PendingCapture {
        final ApplicationExitInfo exitInfo;
        final ExitInfoRecord record;
        final PublishedState state;

        PendingCapture(ApplicationExitInfo appExit, ExitInfoRecord record, PublishedState state) {
            this.exitInfo = appExit;
            this.record = record;
            this.state = state;
        }
    }

    /**
     * lastTriggerTime holds the scan generation of the last TRACE_TOO_LARGE result, not a time, or
     * -1 before any.
     */
    private static final class PublishedState {
        boolean published;
        boolean captured;
        long lastTriggerTime = -1L;
    }

    /**
     * With only a's pid matching, Boolean.compare(false, true) is -1, so a sorts first; all other
     * pairs tie.
     */
    private static int compareByTrigger(int triggerPid, PendingCapture a, PendingCapture b) {
        boolean aFocus = a.record.pid == triggerPid;
        boolean bFocus = b.record.pid == triggerPid;
        return Boolean.compare(bFocus, aFocus);
    }

    private static void recordTrigger(int triggerPid, String source, long before, long result) {
    }

    private static void dispatchTrigger(GuestExitInfoCollector collector, int triggerPid, String source, long before, long result) {
        collector.onTrigger(triggerPid);
    }

    /**
     * Sets background priority once, before the executor loop, so every scan on that thread runs
     * at it.
     */
    private static void runWithLowPriority(Runnable task) {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        task.run();
    }

    private static Thread newWorkerThread(Runnable task) {
        return new Thread(() -> runWithLowPriority(task), "guest-exit-info");
    }

    private synchronized void onTrigger(int triggerPid) {
        this.triggerPid = triggerPid;
        schedule.recordFailure(SystemClock.elapsedRealtime());
        rescheduleScan();
    }

    /**
     * Snapshots the generation and trigger pid under the lock and scans outside it, so triggers
     * arriving mid-scan only reschedule. A refused tryStart defers to the schedule's next time,
     * and the finally block reschedules after success or failure alike.
     */
    private void runScheduledScan() {
        long generation;
        int pidSnapshot;
        synchronized (this) {
            scheduledTask = null;
            if (!schedule.tryStart(SystemClock.elapsedRealtime())) {
                rescheduleScan();
                return;
            }
            generation = schedule.generation;
            pidSnapshot = triggerPid;
        }
        try {
            scanExitInfo(generation, pidSnapshot);
        } catch (Throwable failure) {
            Log.w(logTag, "scan_failed observerPid=" + android.os.Process.myPid(), failure);
        } finally {
            synchronized (this) {
                schedule.scheduleRetry(SystemClock.elapsedRealtime());
                rescheduleScan();
            }
        }
    }
}
