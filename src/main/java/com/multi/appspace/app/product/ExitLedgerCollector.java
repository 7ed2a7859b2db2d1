/*
 * Copies the platform's process-exit history into an app-private ledger on one background thread,
 * then records how the run went. schedule starts at most one run per process, and runCollection
 * calls collect. collect imports legacy handled IDs and the exit inbox, reads system history and
 * keeps records matching this uid. It captures missing trace artifacts, stores and prunes records,
 * then runs the classifier and marks the classified records handled. Every run path persists a
 * summary to SharedPreferences, which describe later reads back with ledger stats. Callbacks
 * registered through whenDone wait under LOCK until drainPending runs them once, after collection
 * or after a failed schedule.
 */
package com.multi.appspace.app.product;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Imports system process-exit history into the app-private ledger.
 *
 * <p>Identity filtering is delegated to {@link ExitReader}; records are persisted
 * and pruned through the record store.</p>
 */
public final class ExitLedgerCollector {
    private static final String TAG = "ExitLedgerCollector";
    private static final String LEDGER_PREFS_NAME = "application_exit_ledger";
    private static final String KEY_LAST_COLLECT_AT_MS = "last_collect_at_ms";
    private static final String KEY_LAST_STATUS = "last_status";
    private static final String KEY_LAST_SUMMARY = "last_summary";
    private static final String KEY_LAST_DURATION_MS = "last_duration_ms";
    /**
     * Preferences from the older upload path; their handled IDs are fed into the ledger on every
     * collection.
     */
    private static final String LEGACY_PREFS_NAME = "container_exit_upload";
    private static final String LEGACY_HANDLED_IDS_KEY = "handled_episode_ids";
    /**
     * Upper bound of 4 MiB passed to trace reading for a single artifact.
     */
    private static final int MAX_ARTIFACT_BYTES = 4 * 1024 * 1024;

    /**
     * Set by the first successful schedule call and reset only if submission to the executor
     * fails.
     */
    private static final AtomicBoolean scheduled = new AtomicBoolean();
    /**
     * Guards collectionDone and pendingActions together, so an action is either queued before the
     * flip or run immediately after it, never both or neither.
     */
    private static final Object LOCK = new Object();

    /**
     * Flips to true once and never back; from then on whenDone runs actions directly.
     */
    private static boolean collectionDone;
    private static final List<Runnable> pendingActions = new ArrayList<>();

    /**
     * The priority is set inside the wrapped runnable because Process.setThreadPriority without a
     * thread ID affects the calling thread, which is the worker itself. The executor is shut down
     * after the first collection, so it serves a single run.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(
        new ThreadFactory() {
            @Override
            public Thread newThread(final Runnable r) {
                final Thread thread = new Thread(() -> {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    r.run();
                }, "application-exit-ledger");
                thread.setDaemon(false);
                return thread;
            }
        });

    private ExitLedgerCollector() {}

    /**
     * Mutable counters filled in place by collect; status stays "UNAVAILABLE" until a path assigns
     * it.
     */
    static final class CollectorStatus {
        int inboxImported;
        int inboxFailed;
        int scanned;
        int rejectedIdentity;
        int inserted;
        int duplicates;
        int failedRecords;
        int retained;
        int corruptRecords;
        int pruned;
        int artifactsCaptured;
        int artifactsMissing;
        int artifactFailures;
        int artifactsPruned;
        int classifierInput;
        int classifierContext;
        int classifierFailures;
        int indexFailures;
        long recordBytes;
        long artifactBytes;
        long durationMs;
        boolean lmkReportSupported;
        String status = "UNAVAILABLE";
        String error = "";
        String classifierSummary = "";

        static CollectorStatus failed(final String reason) {
            final CollectorStatus result = new CollectorStatus();
            result.status = "FAILED";
            result.error = reason;
            return result;
        }

        /**
         * Empty classifier summary and error are omitted, so a clean run's line ends at
         * durationMs.
         */
        String summarize() {
            return "status=" + status
                + " inboxImported=" + inboxImported
                + " inboxFailed=" + inboxFailed
                + " scanned=" + scanned
                + " rejectedIdentity=" + rejectedIdentity
                + " inserted=" + inserted
                + " duplicates=" + duplicates
                + " failedRecords=" + failedRecords
                + " retained=" + retained
                + " corruptRecords=" + corruptRecords
                + " pruned=" + pruned
                + " artifactsCaptured=" + artifactsCaptured
                + " artifactsMissing=" + artifactsMissing
                + " artifactFailures=" + artifactFailures
                + " artifactsPruned=" + artifactsPruned
                + " classifierInput=" + classifierInput
                + " classifierContext=" + classifierContext
                + " classifierFailures=" + classifierFailures
                + " indexFailures=" + indexFailures
                + " lmkReportSupported=" + lmkReportSupported
                + " recordBytes=" + recordBytes
                + " artifactBytes=" + artifactBytes
                + " durationMs=" + durationMs
                + (classifierSummary.isEmpty() ? "" : " classifier={" + classifierSummary + "}")
                + (error.isEmpty() ? "" : " error=" + error);
        }
    }

    /**
     * Visibility is decided by ExitReader.matchesUid against the uid alone.
     */
    static boolean isRecordVisible(final ExitInfoRecord record,
                                   final String packageName,
                                   final int uid) {
        return ExitReader.matchesUid(record, uid);
    }

    static ExitReader.ReadResult readTraceStream(final InputStream stream,
                                                 final ExitInfoRecord record,
                                                 final long now,
                                                 final int maxBytes) throws Exception {
        return ExitReader.readAttachment(stream, record, now, maxBytes);
    }

    /**
     * Separates the two inputs so loadExitInfos can run against any inbox and history
     * implementation.
     */
    interface ExitInfoSource<T> {
        ExitInbox.DrainStats importInbox() throws Exception;
        List<T> queryExitInfos() throws Exception;
    }

    /**
     * The two steps are independent: an inbox failure does not stop the history query. If both
     * fail, error reads like "inbox_import_IOException;system_query_SecurityException",
     * inboxFailed and failedRecords each rise by one, and an empty list is returned.
     */
    static <T> List<T> loadExitInfos(final ExitInfoSource<T> source,
                                     final CollectorStatus status) {
        try {
            final ExitInbox.DrainStats inbox = source.importInbox();
            status.inboxImported = inbox.delivered;
            status.inboxFailed = inbox.failed;
        } catch (Exception error) {
            status.inboxFailed++;
            status.error = "inbox_import_" + error.getClass().getSimpleName();
        }
        try {
            return source.queryExitInfos();
        } catch (Exception error) {
            status.failedRecords++;
            // The separator is added only when an inbox error was already recorded.
            status.error = status.error
                + (status.error.isEmpty() ? "" : ";")
                + "system_query_" + error.getClass().getSimpleName();
            return Collections.emptyList();
        }
    }

    static CollectorStatus collect(final Context context) {
        if (context == null) {
            return CollectorStatus.failed("missing_context");
        }
        // Files and preferences below use the application context, falling back to the given
        // context if it has none.
        final Context appContext = applicationContextOf(context);
        // Elapsed realtime measures duration independently of wall-clock changes; persistStatus
        // subtracts it at the end.
        final long startedAtElapsedMs = SystemClock.elapsedRealtime();
        final CollectorStatus status = new CollectorStatus();
        try {
            // Below API 30 the method returns UNSUPPORTED, but the finally block still persists
            // that status.
            if (!isSupportedApi(Build.VERSION.SDK_INT)) {
                status.status = "UNSUPPORTED";
                status.error = "api_below_30";
                return status;
            }
            final PackageInfo packageInfo = ExitReader.currentPackageInfo();
            final ExitInfoRecord.HostBuildInfo hostBuild = ExitReader.toAppInfo(packageInfo);
            status.lmkReportSupported = isLmkReportSupported();
            final ProcessExitLedger store = new ProcessExitLedger(appContext.getFilesDir());
            final long inboxNow = System.currentTimeMillis();
            // Runs before the inbox and history import; any failure is only logged and does not
            // change the status.
            importLegacyHandledIds(appContext, store, inboxNow);
            final List<ApplicationExitInfo> history = loadExitInfos(new ExitInfoSource<ApplicationExitInfo>() {
                @Override
                public ExitInbox.DrainStats importInbox() {
                    return new ExitInbox(appContext.getFilesDir())
                        .drain(store, System.currentTimeMillis());
                }

                @Override
                public List<ApplicationExitInfo> queryExitInfos() {
                    return ExitReader.historicalExitReasons(appContext);
                }
            }, status);
            final int uid = Process.myUid();
            // One timestamp is shared by every record built in this pass.
            final long now = System.currentTimeMillis();
            for (final ApplicationExitInfo exitInfo : history) {
                // Null entries are skipped without counting as scanned.
                if (exitInfo == null) {
                    continue;
                }
                status.scanned++;
                // Each record is isolated, so a Throwable from one record counts as a failed
                // record and the loop continues.
                try {
                    ExitInfoRecord record = ExitInfoRecord.fromExitInfo(exitInfo, hostBuild, now);
                    if (!isRecordVisible(record,
                        appContext.getPackageName(), uid)) {
                        status.rejectedIdentity++;
                        continue;
                    }
                    ProcessExitLedger.ArtifactPayload attachment = null;
                    // Trace reading happens only for records whose trace state is NOT_CAPTURED and
                    // whose fingerprint has no stored artifact yet.
                    if (needsArtifact(record) && !store.isArtifactAvailable(record.exitFingerprint)) {
                        final ExitReader.ReadResult traceResult = ExitReader.readTrace(exitInfo, record,
                            now,
                            MAX_ARTIFACT_BYTES);
                        // The record is replaced by a copy carrying the read outcome. A present
                        // attachment counts as captured; otherwise FAILED or
                        // MISSING_OR_OVERWRITTEN pick a counter, and any other state counts toward
                        // none.
                        record = record.withTrace(traceResult.reason);
                        attachment = traceResult.attachment;
                        if (attachment != null) {
                            status.artifactsCaptured++;
                        } else if ("FAILED".equals(record.trace.state)) {
                            status.artifactFailures++;
                        } else if ("MISSING_OR_OVERWRITTEN".equals(
                            record.trace.state)) {
                            status.artifactsMissing++;
                        }
                    }
                    // A successful write that is neither created nor updated increments no
                    // counter.
                    final ProcessExitLedger.WriteResult result = store.storeRecord(record, attachment);
                    if (!result.success) {
                        status.failedRecords++;
                    } else if (result.created) {
                        status.inserted++;
                    } else if (result.updated) {
                        status.duplicates++;
                    }
                } catch (Throwable recordError) {
                    status.failedRecords++;
                    Log.w(TAG, "Ignoring malformed ApplicationExitInfo record", recordError);
                }
            }
            // Pruning runs after all writes, so retained and byte totals describe the ledger
            // including this run's records. pruned sums the expired, overflow and size-evicted
            // counts.
            final ProcessExitLedger.PruneStats pruneStats = store.prune(System.currentTimeMillis());
            status.retained = pruneStats.recordCount;
            status.corruptRecords = pruneStats.corruptCount;
            status.pruned = pruneStats.expiredCount
                + pruneStats.overflowCount
                + pruneStats.sizeEvictedCount;
            status.artifactsPruned = pruneStats.artifactEvictedCount;
            status.recordBytes = pruneStats.recordBytes;
            status.artifactBytes = pruneStats.artifactBytes;
            if (!pruneStats.indexWritten) {
                status.indexFailures++;
            }
            // Eligible records supply the fingerprints passed to the classifier and later marked,
            // and exportable records supply its context. The two sizes are reported separately.
            final List<ExitInfoRecord> legacyRecords = store.listEligibleRecords();
            final List<ExitInfoRecord> classifierRecords = store.listExportable();
            status.classifierInput = legacyRecords.size();
            status.classifierContext = classifierRecords.size();
            final List<String> fingerprints = new ArrayList<>();
            for (final ExitInfoRecord record : legacyRecords) {
                fingerprints.add(record.exitFingerprint);
            }
            final ExitLedgerClassifier.ClassificationResult classifier = ExitLedgerClassifier
                    .classifyExitLedger(appContext, classifierRecords, fingerprints, packageInfo,
                        status.lmkReportSupported);
            status.classifierSummary = classifier.summary();
            // Fingerprints are marked handled only when the classifier reports exactly "OK"; any
            // other status marks nothing and counts a classifier failure.
            if ("OK".equals(classifier.status)) {
                if (!store.markHandled(fingerprints, System.currentTimeMillis())) {
                    status.indexFailures++;
                }
            } else {
                status.classifierFailures++;
            }
            // Rejected identities, missing artifacts and artifact failures do not degrade the run;
            // e.g. scanned=5, rejectedIdentity=2, artifactsMissing=1 with every other listed
            // counter at 0 still gives OK.
            status.status = status.failedRecords > 0
                || status.inboxFailed > 0
                || status.indexFailures > 0
                || status.classifierFailures > 0
                || status.corruptRecords > 0
                ? "DEGRADED" : "OK";
            return status;
        } catch (Throwable error) {
            status.status = "FAILED";
            status.error = truncate(error.getClass().getSimpleName()
                + ":" + nullToEmpty(error.getMessage()), 256);
            Log.w(TAG, "Unable to collect ApplicationExitInfo ledger", error);
            return status;
        } finally {
            // Runs on every exit from the try, including the UNSUPPORTED and FAILED returns, so
            // the last status is always written after the context check.
            persistStatus(appContext, status, startedAtElapsedMs);
            Log.i(TAG, "collection completed " + status.summarize());
        }
    }

    static boolean isSupportedApi(final int sdkInt) {
        // VERSION_CODES.R is API 30.
        return sdkInt >= Build.VERSION_CODES.R;
    }

    private static boolean isLmkReportSupported() {
        try {
            // Any Throwable, not just a missing method, yields false.
            return ActivityManager.isLowMemoryKillReportSupported();
        } catch (Throwable unsupportedOrOemFailure) {
            return false;
        }
    }

    private static boolean needsArtifact(final ExitInfoRecord record) {
        return record != null
            && "NOT_CAPTURED".equals(record.trace.state);
    }

    private static void importLegacyHandledIds(final Context context,
                                              final ProcessExitLedger store,
                                              final long now) {
        try {
            // A missing key yields an empty set, so a fresh install imports nothing.
            store.markEpisodesUploaded(
                context.getSharedPreferences(LEGACY_PREFS_NAME, Context.MODE_PRIVATE)
                    .getStringSet(LEGACY_HANDLED_IDS_KEY, Collections.emptySet()),
                now);
        } catch (Throwable error) {
            Log.w(TAG, "Unable to import legacy handled episode IDs", error);
        }
    }

    private static String toHex(final byte[] bytes) {
        final StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (final byte value : bytes) {
            // Masking with 0xff stops sign extension, so byte -1 becomes "ff" rather than a long
            // negative form. Each byte gives two lowercase digits.
            builder.append(String.format(Locale.US, "%02x", value & 0xff));
        }
        return builder.toString();
    }

    private static Context applicationContextOf(final Context context) {
        // getApplicationContext can return null, in which case the original context is kept.
        final Context applicationContext = context != null ? context.getApplicationContext() : null;
        return applicationContext != null ? applicationContext : context;
    }

    private static String nullToEmpty(final String value) {
        return value == null ? "" : value;
    }

    private static String truncate(final String value, final int maxLength) {
        // Tabs and line breaks become spaces before cutting, so a 300-character multi-line message
        // becomes one line of its first 256 characters.
        final String safe = nullToEmpty(value)
            .replace('\n', ' ')
            .replace('\r', ' ')
            .replace('\t', ' ');
        return safe.length() > maxLength ? safe.substring(0, maxLength) : safe;
    }

    private static void persistStatus(final Context context,
                                      final CollectorStatus status,
                                      final long startedAtElapsedMs) {
        if (context == null || status == null) {
            return;
        }
        try {
            // A start time of 0 means no run was timed, as on the schedule-failure path, and
            // records a duration of 0. Math.max clamps any negative difference.
            final long durationMs = startedAtElapsedMs > 0L
                ? Math.max(0L, SystemClock.elapsedRealtime() - startedAtElapsedMs)
                : 0L;
            // Written onto status before summarize runs, so the stored summary and the collect log
            // line both include the duration.
            status.durationMs = durationMs;
            final boolean committed = context
                .getSharedPreferences(LEDGER_PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putLong(KEY_LAST_COLLECT_AT_MS, System.currentTimeMillis())
                .putString(KEY_LAST_STATUS, status.status)
                .putString(KEY_LAST_SUMMARY, status.summarize())
                .putLong(KEY_LAST_DURATION_MS, durationMs)
                .commit();
            if (!committed) {
                Log.w(TAG, "Unable to persist exit-ledger collector status");
            }
        } catch (Throwable persistenceFailure) {
            Log.w(TAG, "Unable to persist exit-ledger collector status", persistenceFailure);
        }
    }

    private static void runCollection(final Context context) {
        try {
            // Pending actions run and the executor shuts down even if collect throws, so the
            // single worker thread can end after this run.
            collect(context);
        } finally {
            drainPending();
            executor.shutdown();
        }
    }

    private static void drainPending() {
        final List<Runnable> actions;
        // Idempotent: only the first call flips collectionDone and takes the queued actions. The
        // list is copied under the lock but run outside it, so whenDone callers on other threads
        // are not blocked while actions execute.
        synchronized (LOCK) {
            if (collectionDone) {
                return;
            }
            collectionDone = true;
            actions = new ArrayList<>(pendingActions);
            pendingActions.clear();
        }
        for (final Runnable action : actions) {
            runSafely(action);
        }
    }

    private static void runSafely(final Runnable action) {
        try {
            // Each action is isolated, so one failing action does not stop the rest.
            action.run();
        } catch (Throwable error) {
            Log.w(TAG, "Post-ledger action failed", error);
        }
    }

    /** Runs the action once collection has finished or failed to schedule; immediately if that already happened. */
    public static void whenDone(final Runnable action) {
        if (action == null) {
            return;
        }
        final boolean runNow;
        // The decision is made under LOCK and the action runs after release. An action that itself
        // calls whenDone sees collectionDone true and runs its argument at once.
        synchronized (LOCK) {
            runNow = collectionDone;
            if (!runNow) {
                pendingActions.add(action);
            }
        }
        if (runNow) {
            runSafely(action);
        }
    }

    /** Returns a compact ledger status for logs and diagnostics. */
    public static String describe(final Context context) {
        // Unfinished is records minus completed, and never-attempted also subtracts retry-pending,
        // both clamped at 0. For example, records=10, handled=6, attempts=3 give unfinished=4 and
        // neverAttempted=1. Defaults NOT_RUN, 0 and -1 show that no collection has been persisted.
        if (context == null) {
            return "exitLedger=UNAVAILABLE reason=missing_context";
        }
        try {
            final Context appContext = applicationContextOf(context);
            final SharedPreferences preferences = appContext
                .getSharedPreferences(LEDGER_PREFS_NAME, Context.MODE_PRIVATE);
            final ProcessExitLedger.StatsSnapshot stats =
                new ProcessExitLedger(appContext.getFilesDir()).getStats();
            return "exitLedger=" + preferences.getString(KEY_LAST_STATUS, "NOT_RUN")
                + " lastCollectAtMs=" + preferences.getLong(KEY_LAST_COLLECT_AT_MS, 0L)
                + " durationMs=" + preferences.getLong(KEY_LAST_DURATION_MS, -1L)
                + " records=" + stats.recordCount
                + " classifierHandled=" + stats.legacyClassifierCount
                + " firebaseAllReasonCompleted=" + stats.firebaseHandledCount
                + " firebaseAllReasonUnfinished=" + Math.max(0, stats.recordCount - stats.firebaseHandledCount)
                + " firebaseAllReasonRetryPending=" + stats.firebaseAttemptCount
                + " firebaseAllReasonNeverAttempted=" + Math.max(0,
                    stats.recordCount - stats.firebaseHandledCount - stats.firebaseAttemptCount)
                + " firebaseAllReasonRetryAttempts=" + stats.totalAttempts
                + " corruptRecords=" + stats.corruptCount
                + " indexReadable=" + stats.indexHealthy
                + " recordBytes=" + stats.recordBytes
                + " artifactBytes=" + stats.artifactBytes
                + " " + preferences.getString(KEY_LAST_SUMMARY, "");
        } catch (Throwable error) {
            return "exitLedger=DEGRADED error=" + error.getClass().getSimpleName();
        }
    }

    /** Schedules at most one background collection per process. */
    public static void schedule(final Context context) {
        // compareAndSet lets only the first caller proceed; a null context returns without taking
        // the flag.
        if (context == null || !scheduled.compareAndSet(false, true)) {
            return;
        }
        final Context appContext = applicationContextOf(context);
        try {
            executor.execute(() -> runCollection(appContext));
        } catch (Throwable error) {
            // Clearing the flag allows a later schedule call to try again. drainPending still sets
            // collectionDone, so actions queued after this point run immediately rather than
            // waiting for any later collection.
            scheduled.set(false);
            persistStatus(appContext,
                CollectorStatus.failed("schedule_" + error.getClass().getSimpleName()),
                0L);
            Log.w(TAG, "Unable to schedule ApplicationExitInfo ledger", error);
            drainPending();
        }
    }
}
