/*
 * Reads process-exit records from two sources and forwards sanitized versions to Firebase
 * Analytics as events and to Firebase Crashlytics as non-fatal exceptions with synthetic stack
 * traces. scheduleUpload queues the work on a background executor. runGuardedUpload lets only one
 * upload run at a time through a static AtomicBoolean, then calls uploadPendingExits. That method
 * first reads the exit ledger, and only in ALL mode uploads a batch of up to 32 ledger records; it
 * then runs the JSON summary path even if the ledger step threw. Summaries are deduplicated
 * through a SharedPreferences set of at most 128 episode ids, ledger records through the ledger's
 * own marks, and both paths fill one UploadStats.
 */
package com.multi.appspace.app.product;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uploads locally retained exit summaries as sanitized Firebase Analytics events and
 * non-fatal Firebase Crashlytics summary events.
 */
public final class ContainerExitInfoUpload {

    private static final String LOG_TAG = "ContainerExitUpload";
    private static final String PREFS_NAME = "container_exit_upload";
    private static final String HANDLED_IDS_KEY = "handled_episode_ids";
    private static final String CONTAINER_EXIT_EVENT = "container_exit";
    private static final String APPLICATION_EXIT_EVENT = "application_exit";
    /**
     * Cap on stored handled episode ids; recordHandledId evicts from the front of the set once
     * this is exceeded.
     */
    private static final int MAX_HANDLED_IDS = 128;
    /**
     * Passed as the count to readProcessExits, so at most this many summaries are looked at per
     * run.
     */
    private static final int RECENT_EXIT_LIMIT = 24;
    /**
     * Per-run cap on converted ledger records; entries past it are counted as deferred and left in
     * the ledger.
     */
    private static final int MAX_ALL_REASON_RECORDS = 32;
    /**
     * Upper bound, in chars, on the Crashlytics message built by buildLedgerSummary.
     */
    private static final int MAX_SUMMARY_LENGTH = 8 * 1024;
    /**
     * Appended when entries are dropped; its 22 chars are reserved in every size check so the
     * suffix always fits.
     */
    private static final String TRUNCATED_SUFFIX = " entriesTruncated=true";
    /**
     * Process-wide flag claimed by runGuardedUpload and cleared in its finally block.
     */
    private static final AtomicBoolean uploadRunning = new AtomicBoolean(false);

    private ContainerExitInfoUpload() {
    }

    /**
     * Summary path: each record is counted exactly once as duplicate, accepted, failed or invalid,
     * so examined equals the sum of those four; one container_exit event and one Crashlytics
     * exception are sent per new summary before its id is persisted.
     */
    private static void uploadSummaries(
            Context context,
            FirebaseAnalytics analytics,
            FirebaseCrashlytics crashlytics,
            UploadStats stats) {
        List<JSONObject> recent = new ArrayList<>(
                StartupDiagnostics.readProcessExits(context, RECENT_EXIT_LIMIT));
        // Reversal fixes the walk order used by both loops below, which is also the order ids are
        // appended to the handled set.
        Collections.reverse(recent);
        stats.discovered = recent.size();
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Copied into a LinkedHashSet so insertion order can be controlled and the set returned by
        // getStringSet is not changed in place, which SharedPreferences does not allow.
        Set<String> handled = new LinkedHashSet<>(prefs.getStringSet(HANDLED_IDS_KEY, Collections.emptySet()));
        // Stored sets keep no order, so ids still in the recent list are moved to the end in
        // oldest-first order. Trimming from the front then drops ids no longer retained first.
        for (JSONObject root : recent) {
            String id = root.optString("episodeId", "");
            if (handled.remove(id)) {
                handled.add(id);
            }
        }
        for (JSONObject root : recent) {
            stats.examined++;
            try {
                // parse throws InvalidRecordException on any failed check, which lands in the
                // invalid counter rather than failed.
                ContainerExitSummary summary = ContainerExitSummary.parse(root);
                // Dedup runs after parsing, so a malformed record never gets an id stored and is
                // counted invalid again on every run.
                if (handled.contains(summary.episodeId)) {
                    stats.duplicates++;
                    continue;
                }
                // The bundle carries only coarse counts, a role category and version numbers; the
                // episode id and timestamps go only into the Crashlytics message.
                Bundle b = new Bundle();
                b.putString("code", summary.eventCode);
                b.putLong("low_memory_count", summary.lowMemoryCount);
                b.putLong("sigkill_count", summary.sigkillCount);
                b.putLong("foreground_sigkill", summary.foregroundSigkillCount);
                // Flag sent as a long 1 or 0, like the other numeric parameters.
                b.putLong("host_main_low_memory", summary.mainHostLowMemory ? 1 : 0);
                b.putString("recent_guest_role", summary.recentGuestRole);
                b.putLong("android_api", summary.androidApi);
                b.putLong("host_version_code", summary.hostVersionCode);
                analytics.logEvent(CONTAINER_EXIT_EVENT, b);
                // The id is recorded only after both Firebase calls return; if either throws, the
                // catch below counts a failure and the id stays unhandled, so the summary is tried
                // again next run.
                crashlytics.recordException(summary.toThrowable());
                // recordHandledId swaps in the new set only when the commit succeeds, keeping the
                // in-memory set equal to what is stored.
                if (recordHandledId(prefs, handled, summary.episodeId)) {
                    stats.accepted++;
                    Log.i(LOG_TAG,
                            "Crashlytics accepted container-exit summary id=" + summary.episodeId
                                    + " code=" + summary.eventCode
                                    + " lowMemory=" + summary.lowMemoryCount
                                    + " sigkill=" + summary.sigkillCount
                                    + " recentGuestRole=" + summary.recentGuestRole);
                } else {
                    stats.failed++;
                    Log.w(LOG_TAG, "Container-exit accepted but handled-id commit failed id="
                            + summary.episodeId);
                }
            } catch (InvalidRecordException invalid) {
                stats.invalid++;
                Log.w(LOG_TAG, "Invalid container-exit archive: " + invalid.getMessage());
            } catch (Throwable error) {
                stats.failed++;
                Log.w(LOG_TAG, "Container-exit summary upload failed: "
                        + error.getClass().getSimpleName(), error);
            }
        }
    }

    /**
     * Ledger state is snapshotted with resetPending true, so rawPending starts as the ledger's
     * remaining count; uploadAllReasons overwrites it with the listed count when it runs. Failures
     * on the ledger path are contained so the summary path still runs.
     */
    private static UploadStats uploadPendingExits(
            Context context,
            FirebaseAnalytics analytics,
            FirebaseCrashlytics crashlytics) {
        UploadStats stats = new UploadStats();
        stats.mode = ExitModeConfig.current();
        try {
            ProcessExitLedger ledger = new ProcessExitLedger(context.getFilesDir());
            stats.applyLedgerState(ledger.getStats(), true);
            // In any other mode the ledger is only read for stats.
            if (stats.mode == ExitModeConfig.ALL) {
                uploadAllReasons(context, analytics, crashlytics, ledger, stats);
            }
        } catch (Throwable ledgerError) {
            // Reached when the ledger constructor, getStats or listEntries throws; errors from the
            // batch upload itself are caught inside uploadAllReasons.
            stats.rawFailed++;
            Log.w(LOG_TAG,
                    "Raw exit-ledger upload path unavailable; compatibility path retained",
                    ledgerError);
        }
        uploadSummaries(context, analytics, crashlytics, stats);
        return stats;
    }

    /**
     * Returns a flagged empty report without running when an argument is null or another upload
     * holds the guard; otherwise runs on the caller's thread with the application context.
     */
    static UploadStats runGuardedUpload(
            Context context,
            FirebaseAnalytics analytics,
            FirebaseCrashlytics crashlytics) {
        if (context == null || analytics == null || crashlytics == null) {
            return UploadStats.unavailableReport();
        }
        // compareAndSet makes the check and the claim one atomic step, so two threads cannot both
        // pass.
        if (!uploadRunning.compareAndSet(false, true)) {
            return UploadStats.alreadyRunningReport();
        }
        try {
            return uploadPendingExits(appContext(context), analytics, crashlytics);
        } finally {
            // Cleared in finally so a thrown error cannot leave the guard stuck at true and block
            // every later upload.
            uploadRunning.set(false);
        }
    }

    static String describeInstallState(String raw) {
        return mapInstallState(raw);
    }

    /**
     * Maps two known raw states to lowercase labels; any other value, including null, becomes
     * unknown because equals is called on the constant.
     */
    private static String mapInstallState(String raw) {
        if ("PRE_CURRENT_INSTALL_OR_UPDATE".equals(raw)) {
            return "pre_current_install_or_update";
        }
        if ("AT_OR_AFTER_CURRENT_INSTALL_OR_UPDATE_UNVERIFIED".equals(raw)) {
            return "at_or_after_current_unverified";
        }
        return "unknown";
    }

    /**
     * Builds one Crashlytics exception for a batch: counts per reason label and per delivery
     * attempt, sorted by key through TreeMap, then as many per-record log strings as fit within
     * MAX_SUMMARY_LENGTH. A null list counts as empty and null entries are skipped, though the
     * records= count still includes them.
     */
    static Throwable buildLedgerSummary(List<ApplicationExitRecord> records) {
        List<ApplicationExitRecord> safeRecords =
                records == null ? Collections.emptyList() : records;
        Map<String, Integer> reasons = new TreeMap<>();
        Map<Integer, Integer> attempts = new TreeMap<>();
        for (ApplicationExitRecord record : safeRecords) {
            if (record == null) {
                continue;
            }
            // For example, reason labels a, a, b give reasonCounts={a=2, b=1}.
            Integer reasonCount = reasons.get(record.reason);
            reasons.put(record.reason, reasonCount == null ? 1 : reasonCount + 1);
            Integer attemptCount = attempts.get(record.deliveryAttempt);
            attempts.put(record.deliveryAttempt, attemptCount == null ? 1 : attemptCount + 1);
        }
        // Initial capacity estimate of 256 plus 160 per record, capped at the message limit; for
        // example 10 records give 1856.
        StringBuilder message = new StringBuilder(Math.min(
                MAX_SUMMARY_LENGTH,
                256 + safeRecords.size() * 160));
        message.append("mode=all records=").append(safeRecords.size())
                .append(" reasonCounts=").append(reasons)
                .append(" deliveryAttemptCounts=").append(attempts)
                .append(" entries=[");
        boolean truncated = false;
        boolean first = true;
        for (ApplicationExitRecord record : safeRecords) {
            if (record == null) {
                continue;
            }
            String entry = record.toLogString();
            // Separator is "; " except before the first entry. Worked check with the test below:
            // length 8030, separator 2, entry 150, suffix 22 and bracket 1 total 8205, over 8192,
            // so the loop stops and every later entry is dropped, even shorter ones.
            int separatorLength = first ? 0 : 2;
            // Leaves room for the closing bracket and the truncation suffix.
            if (message.length() + separatorLength + entry.length()
                    + TRUNCATED_SUFFIX.length() + 1 > MAX_SUMMARY_LENGTH) {
                truncated = true;
                break;
            }
            if (!first) {
                message.append("; ");
            }
            message.append(entry);
            first = false;
        }
        message.append(']');
        if (truncated) {
            message.append(TRUNCATED_SUFFIX);
        }
        // The real stack trace is replaced by two fixed frames, so no frame points at code in this
        // class; -1 is the line number, which StackTraceElement treats as unknown.
        Throwable throwable = new ApplicationExitLedgerSummaryException(message.toString());
        throwable.setStackTrace(new StackTraceElement[]{
                new StackTraceElement(
                        "application.exit.all_reasons",
                        "recover_after_ledger_collection",
                        "redacted_batch",
                        -1),
                new StackTraceElement(
                        "application.exit.privacy_boundary",
                        "no_raw_identity_or_artifact",
                        "build_config_all",
                        -1)
        });
        return throwable;
    }

    /**
     * Lowercases with Locale.US so the label does not depend on the device locale; a name still
     * starting with REASON_ is reported as unknown_integer.
     */
    private static String reasonLabel(int reason) {
        String name = ExitInfoRecord.reasonName(reason);
        return name.startsWith("REASON_") ? "unknown_integer" : name.toLowerCase(Locale.US);
    }

    /**
     * Classifies a process name relative to the host package, with the ":x" check placed before
     * the generic ":" one. With host a.b: a.b gives host_main, a.b:x gives runtime_server, a.b:p3
     * gives virtual_process, a.b:p and a.b:pz give host_subprocess, and anything else gives
     * unknown.
     */
    private static String processRole(String hostPackage, String processName) {
        // Both names are cut to 256 chars with newline, carriage return and tab turned into spaces
        // before comparing.
        String host = truncate(hostPackage, 256);
        String process = truncate(processName, 256);
        if (host.isEmpty() || process.isEmpty()) {
            return "unknown";
        }
        if (host.equals(process)) {
            return "host_main";
        }
        if ((host + ":x").equals(process)) {
            return "runtime_server";
        }
        if (process.startsWith(host + ":p") && isDigitsFrom(process, (host + ":p").length())) {
            return "virtual_process";
        }
        if (process.startsWith(host + ":")) {
            return "host_subprocess";
        }
        return "unknown";
    }

    /**
     * Reduces a launch package to one of four coarse labels; parse keeps only this label, so the
     * package name itself is never sent.
     */
    private static String packageCategory(String pkg) {
        if (pkg == null || pkg.isEmpty()) {
            return "unknown";
        }
        if ("com.hottagames.nte".equals(pkg)) {
            return "nte";
        }
        if ("com.google.android.gms".equals(pkg)
                || "com.google.android.gsf".equals(pkg)
                || "com.android.vending".equals(pkg)) {
            return "gms";
        }
        return "other";
    }

    /**
     * Passes through only six known trace states, lowercased; a null trace, a null state, an
     * unknown state or different casing all become unknown.
     */
    private static String statusLabel(ExitInfoRecord.TraceArtifact trace) {
        String state = trace == null ? "" : trace.state;
        if ("NOT_APPLICABLE".equals(state)
                || "NOT_CAPTURED".equals(state)
                || "MISSING_OR_OVERWRITTEN".equals(state)
                || "FAILED".equals(state)
                || "AVAILABLE".equals(state)
                || "PRUNED_BY_RETENTION".equals(state)) {
            return state.toLowerCase(Locale.US);
        }
        return "unknown";
    }

    /**
     * Prefers the application context so the background task does not hold a shorter-lived
     * context; falls back to the given one when getApplicationContext returns null.
     */
    private static Context appContext(Context context) {
        Context applicationContext = context == null ? null : context.getApplicationContext();
        return applicationContext != null ? applicationContext : context;
    }

    /**
     * A missing field yields an empty string rather than an error; only a value longer than max
     * throws.
     */
    private static String requireString(JSONObject root, String name, int max)
            throws InvalidRecordException {
        String value = root.optString(name, "");
        if (value.length() > max) {
            throw new InvalidRecordException("field too long: " + name);
        }
        return value;
    }

    /**
     * Requires at least one char at start, so an empty suffix fails: ("x:p12", 3) is true and
     * ("x:p", 3) is false.
     */
    private static boolean isDigitsFrom(String value, int start) {
        if (value == null || start < 0 || start >= value.length()) {
            return false;
        }
        for (int i = start; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch < '0' || ch > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * Executor task body: persists and logs the stats even when the run was skipped as unavailable
     * or already running, tagging the record with the trigger.
     */
    private static void runBackgroundUpload(
            Context context,
            FirebaseAnalytics analytics,
            FirebaseCrashlytics crashlytics,
            String sanitizedTrigger) {
        UploadStats stats = runGuardedUpload(context, analytics, crashlytics);
        StartupDiagnostics.persistCrashDrain(
                context,
                "container_exit:" + sanitizedTrigger,
                stats.toLogString());
        Log.i(LOG_TAG, "background upload trigger=" + sanitizedTrigger
                + " completed " + stats.toLogString());
    }

    /**
     * Works on a copy so the caller's set changes only after commit returns true; commit writes
     * synchronously, unlike apply, so its result can be counted. Eviction is oldest-first: with
     * 128 ids stored, adding one drops the first in iteration order.
     */
    private static boolean recordHandledId(
            SharedPreferences prefs,
            Set<String> handled,
            String episodeId) {
        LinkedHashSet<String> updated = new LinkedHashSet<>(handled);
        updated.add(episodeId);
        while (updated.size() > MAX_HANDLED_IDS) {
            String first = updated.iterator().next();
            updated.remove(first);
        }
        if (!prefs.edit().putStringSet(HANDLED_IDS_KEY, updated).commit()) {
            return false;
        }
        handled.clear();
        handled.addAll(updated);
        return true;
    }

    private static String truncate(String value, int max) {
        // Null becomes empty and newline, carriage return and tab become spaces, keeping values on
        // one log line; for example a, tab, b with max 2 gives "a ".
        String safe = value == null ? "" : value.replace('\n', ' ').replace('\r', ' ').replace('\t', ' ');
        if (safe.length() > max) {
            return safe.substring(0, max);
        }
        return safe;
    }

    private static boolean isEpisodeId(String id) {
        // Accepts only 16 to 32 lowercase hex chars; uppercase hex is rejected.
        if (id == null || id.isEmpty() || id.length() < 16 || id.length() > 32) {
            return false;
        }
        for (int i = 0; i < id.length(); i++) {
            char ch = id.charAt(i);
            if (!((ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'f'))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Truncates to 128, then maps every char outside letters, digits, underscore and dot to
     * underscore, so "low-memory x" becomes low_memory_x; null or empty input gives unknown.
     */
    private static String sanitizeToken(String value) {
        String safe = truncate(value, 128);
        StringBuilder out = new StringBuilder(safe.length());
        for (int i = 0; i < safe.length(); i++) {
            char ch = safe.charAt(i);
            if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')
                    || (ch >= '0' && ch <= '9') || ch == '_' || ch == '.') {
                out.append(ch);
            } else {
                out.append('_');
            }
        }
        return out.length() > 0 ? out.toString() : "unknown";
    }

    /**
     * Public entry point: returns silently on any null argument, otherwise captures the
     * application context and a truncated trigger and queues the upload on AsyncTask's shared
     * pool, returning at once.
     */
    public static void scheduleUpload(
            Context context,
            FirebaseAnalytics analytics,
            FirebaseCrashlytics crashlytics,
            String trigger) {
        if (context == null || analytics == null || crashlytics == null) {
            return;
        }
        final Context appContext = appContext(context);
        final String sanitizedTrigger = truncate(trigger, 256);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() ->
                runBackgroundUpload(
                        appContext, analytics, crashlytics, sanitizedTrigger));
    }

    /**
     * Converts up to 32 ledger entries, logs each as an application_exit event, sends one
     * Crashlytics summary for the batch, and only then asks the ledger to mark the fingerprints
     * accepted. fingerprints stays index-aligned with records because a fingerprint is added only
     * after create succeeds.
     */
    private static void uploadAllReasons(
            Context context,
            FirebaseAnalytics analytics,
            FirebaseCrashlytics crashlytics,
            ProcessExitLedger ledger,
            UploadStats stats) {
        List<ProcessExitLedger.ListedRecord> pending = ledger.listEntries();
        stats.rawPending = pending.size();
        List<ApplicationExitRecord> records = new ArrayList<>();
        List<String> fingerprints = new ArrayList<>();
        for (ProcessExitLedger.ListedRecord item : pending) {
            // After the cap the loop continues only to count the rest; for example 40 valid
            // pending entries give 32 examined and 8 deferred.
            if (records.size() >= MAX_ALL_REASON_RECORDS) {
                stats.rawDeferred++;
                continue;
            }
            stats.rawExamined++;
            try {
                records.add(ApplicationExitRecord.create(
                        item.record,
                        context.getPackageName(),
                        item.attemptNumber));
                fingerprints.add(item.record.exitFingerprint);
            } catch (InvalidRecordException invalid) {
                stats.rawInvalid++;
                Log.w(LOG_TAG, "Invalid all-reason exit record: " + invalid.getMessage());
            }
        }
        // No valid records: no events, no Crashlytics summary and no ledger mark.
        if (records.isEmpty()) {
            return;
        }
        try {
            for (ApplicationExitRecord record : records) {
                analytics.logEvent(APPLICATION_EXIT_EVENT, record.toBundle());
            }
            crashlytics.recordException(buildLedgerSummary(records));
            // Counted as accepted once the Firebase calls return; the mark result is tracked
            // separately in rawAttemptCommitted or rawFailed.
            stats.rawAccepted += records.size();
            ProcessExitLedger.MarkResult marked = ledger.markAccepted(
                    fingerprints,
                    System.currentTimeMillis());
            // After a saved mark the ledger is read again with resetPending false, so stored and
            // remaining counts reflect this run while rawPending keeps the listed count.
            if (marked.saved) {
                stats.rawAttemptCommitted += marked.accepted;
                stats.rawCompletedThisRun += marked.exhausted;
                stats.applyLedgerState(ledger.getStats(), false);
                Log.i(LOG_TAG, "Firebase SDK accepted all-reason exit batch records="
                        + records.size()
                        + " attemptsPersisted=" + marked.accepted
                        + " retryPending=" + marked.recorded
                        + " completed=" + marked.exhausted);
            } else {
                stats.rawFailed += records.size();
                Log.w(LOG_TAG, "All-reason exit batch accepted but attempt commit failed");
            }
        } catch (Throwable error) {
            stats.rawFailed += records.size();
            Log.w(LOG_TAG, "All-reason exit batch upload failed: "
                    + error.getClass().getSimpleName(), error);
        }
    }

    /**
     * Counters for one run; fields without the raw prefix belong to the summary path, raw ones to
     * the ledger path. mode stays CURRENT until uploadPendingExits sets it, so the skipped-run
     * reports carry CURRENT.
     */
    static final class UploadStats {
        int discovered;
        int examined;
        int accepted;
        int duplicates;
        int invalid;
        int failed;
        int rawStored;
        int rawCompletedTotal;
        int rawPending;
        int rawExamined;
        int rawAccepted;
        int rawAttemptCommitted;
        int rawCompletedThisRun;
        int rawDeferred;
        int rawInvalid;
        int rawFailed;
        int rawRemaining;
        int rawRetryPending;
        int rawNeverAttempted;
        int rawRetryAttemptsStored;
        boolean unavailable;
        boolean alreadyRunning;
        ExitModeConfig mode = ExitModeConfig.CURRENT;

        static UploadStats alreadyRunningReport() {
            UploadStats stats = new UploadStats();
            stats.alreadyRunning = true;
            return stats;
        }

        static UploadStats unavailableReport() {
            UploadStats stats = new UploadStats();
            stats.unavailable = true;
            return stats;
        }
        /**
         * Derives remaining and never-attempted counts, clamped at zero; for example 50 stored, 30
         * handled and 5 with attempts give 20 remaining and 15 never attempted.
         */
        void applyLedgerState(
                ProcessExitLedger.StatsSnapshot ledgerStats,
                boolean resetPending) {
            if (ledgerStats == null) {
                return;
            }
            rawStored = ledgerStats.recordCount;
            rawCompletedTotal = ledgerStats.firebaseHandledCount;
            rawRemaining = Math.max(0, rawStored - rawCompletedTotal);
            rawRetryPending = ledgerStats.firebaseAttemptCount;
            rawNeverAttempted = Math.max(0, rawRemaining - rawRetryPending);
            rawRetryAttemptsStored = ledgerStats.totalAttempts;
            if (resetPending) {
                rawPending = rawRemaining;
            }
        }

        /**
         * One space-separated key=value line used for both the persisted crash-drain record and
         * the log.
         */
        String toLogString() {
            return "mode=" + mode.modeName()
                    + " discovered=" + discovered
                    + " examined=" + examined
                    + " accepted=" + accepted
                    + " duplicates=" + duplicates
                    + " invalid=" + invalid
                    + " failed=" + failed
                    + " rawStored=" + rawStored
                    + " rawCompletedTotal=" + rawCompletedTotal
                    + " rawPending=" + rawPending
                    + " rawExamined=" + rawExamined
                    + " rawAccepted=" + rawAccepted
                    + " rawAttemptCommitted=" + rawAttemptCommitted
                    + " rawCompletedThisRun=" + rawCompletedThisRun
                    + " rawDeferred=" + rawDeferred
                    + " rawInvalid=" + rawInvalid
                    + " rawFailed=" + rawFailed
                    + " rawRemaining=" + rawRemaining
                    + " rawRetryPending=" + rawRetryPending
                    + " rawNeverAttempted=" + rawNeverAttempted
                    + " rawRetryAttemptsStored=" + rawRetryAttemptsStored
                    + " unavailable=" + unavailable
                    + " alreadyRunning=" + alreadyRunning;
        }
    }

    /**
     * Validated form of one JSON exit summary; its fields feed both the analytics bundle and the
     * Crashlytics message.
     */
    static final class ContainerExitSummary {
        final String episodeId;
        final String eventCode;
        final long firstTimestampMs;
        final long lastTimestampMs;
        final int lowMemoryCount;
        final int sigkillCount;
        final int foregroundSigkillCount;
        final boolean mainHostLowMemory;
        final long maxPssKb;
        final long maxRssKb;
        final String recentGuestRole;
        final int androidApi;
        final long hostVersionCode;
        final String hostVersionName;
        final int entryCount;

        ContainerExitSummary(String episodeId, String eventCode, long firstTimestampMs,
                long lastTimestampMs, int lowMemoryCount, int sigkillCount,
                int foregroundSigkillCount, boolean mainHostLowMemory, long maxPssKb,
                long maxRssKb, String recentGuestRole, int androidApi,
                long hostVersionCode, String hostVersionName, int entryCount) {
            this.episodeId = episodeId;
            this.eventCode = eventCode;
            this.firstTimestampMs = firstTimestampMs;
            this.lastTimestampMs = lastTimestampMs;
            this.lowMemoryCount = lowMemoryCount;
            this.sigkillCount = sigkillCount;
            this.foregroundSigkillCount = foregroundSigkillCount;
            this.mainHostLowMemory = mainHostLowMemory;
            this.maxPssKb = maxPssKb;
            this.maxRssKb = maxRssKb;
            this.recentGuestRole = recentGuestRole;
            this.androidApi = androidApi;
            this.hostVersionCode = hostVersionCode;
            this.hostVersionName = hostVersionName;
            this.entryCount = entryCount;
        }

        /**
         * Rejects a schemaVersion other than 1 or an event code other than the two low-memory
         * codes. The timing, count, memory and entries fields default to values that fail the
         * range checks, so a missing field makes the record invalid; androidApi and
         * hostVersionCode are not checked.
         */
        static ContainerExitSummary parse(JSONObject root) throws InvalidRecordException {
            if (root == null || root.optInt("schemaVersion", -1) != 1) {
                throw new InvalidRecordException("schema mismatch");
            }
            String eventCode = requireString(root, "eventCode", 64);
            if (!"container.exit.low_memory".equals(eventCode)
                    && !"container.exit.low_memory_cascade".equals(eventCode)) {
                throw new InvalidRecordException("unsupported event code");
            }
            String episodeId = requireString(root, "episodeId", 32);
            if (!isEpisodeId(episodeId)) {
                throw new InvalidRecordException("invalid episode id");
            }
            long first = root.optLong("firstTimestampMs", 0L);
            long last = root.optLong("lastTimestampMs", 0L);
            int lowMemory = root.optInt("lowMemoryCount", -1);
            int sigkills = root.optInt("sigkillCount", -1);
            int foregroundSigkills = root.optInt("foregroundSigkillCount", -1);
            long maxPss = root.optLong("maxPssKb", -1L);
            long maxRss = root.optLong("maxRssKb", -1L);
            JSONArray entries = root.optJSONArray("entries");
            int entryCount = entries == null ? -1 : entries.length();
            // Example that passes: first 1000, last 31000, lowMemory 3, sigkills 2, foreground 1,
            // five entries, since 3 plus 2 equals 5. A gap over 60000 ms or counts not summing to
            // the entries length is rejected.
            if (first <= 0 || last < first || last - first > 60_000L
                    || lowMemory <= 0 || lowMemory > 64
                    || sigkills < 0 || sigkills > 64
                    || foregroundSigkills < 0 || foregroundSigkills > sigkills
                    || maxPss < 0 || maxRss < 0
                    || entryCount <= 0 || entryCount > 64
                    || lowMemory + sigkills != entryCount) {
                throw new InvalidRecordException("invalid aggregate fields");
            }
            // The cascade code must appear exactly when there is at least one SIGKILL: sigkills 2
            // requires low_memory_cascade, sigkills 0 requires low_memory.
            boolean cascade = "container.exit.low_memory_cascade".equals(eventCode);
            if (cascade != sigkills > 0) {
                throw new InvalidRecordException("event code/count mismatch");
            }
            String launchPackage = requireString(root, "recentLaunchPackage", 256);
            return new ContainerExitSummary(episodeId, eventCode, first, last,
                    lowMemory, sigkills, foregroundSigkills,
                    root.optBoolean("mainHostLowMemory", false), maxPss, maxRss,
                    packageCategory(launchPackage), root.optInt("androidApi", 0),
                    root.optLong("hostVersionCode", 0L),
                    requireString(root, "hostVersionName", 128),
                    entryCount);
        }

        /**
         * The message carries every field, while the two synthetic frames encode event code,
         * episode, guest role and API level; tokens pass through sanitizeToken first because they
         * become frame class and file names.
         */
        Throwable toThrowable() {
            String safeId = sanitizeToken(episodeId);
            String message = "code=" + eventCode
                    + " episodeId=" + episodeId
                    + " firstTimestampMs=" + firstTimestampMs
                    + " lastTimestampMs=" + lastTimestampMs
                    + " lowMemoryCount=" + lowMemoryCount
                    + " sigkillCount=" + sigkillCount
                    + " foregroundSigkillCount=" + foregroundSigkillCount
                    + " mainHostLowMemory=" + mainHostLowMemory
                    + " maxPssKb=" + maxPssKb
                    + " maxRssKb=" + maxRssKb
                    + " recentGuestRole=" + recentGuestRole
                    + " recentLaunchIsContextOnly=true"
                    + " entries=" + entryCount
                    + " androidApi=" + androidApi
                    + " hostVersion=" + truncate(hostVersionName, 128)
                    + "(" + hostVersionCode + ")"
                    + " currentBuild=1.0.10-api36-runtime-profile(1010)";
            Throwable throwable = new ContainerExitSummaryException(message);
            // For example, code container.exit.low_memory passes sanitizeToken unchanged and
            // yields class container.exit.container.exit.low_memory with file episode_ followed by
            // the id.
            StackTraceElement code = new StackTraceElement(
                    "container.exit." + sanitizeToken(eventCode),
                    "recover_on_next_host_start",
                    "episode_" + safeId,
                    -1);
            StackTraceElement role = new StackTraceElement(
                    "container.exit.recent_guest_context." + sanitizeToken(recentGuestRole),
                    "context_only_not_pid_proof",
                    "api_" + androidApi,
                    -1);
            throwable.setStackTrace(new StackTraceElement[]{code, role});
            return throwable;
        }
    }

    /**
     * Checked type for records failing validation; callers count it as invalid rather than failed.
     */
    static final class InvalidRecordException extends Exception {
        InvalidRecordException(String message) {
            super(message);
        }
    }

    /**
     * Separate exception types let ledger batch reports and per-summary reports be told apart by
     * class name.
     */
    static final class ApplicationExitLedgerSummaryException
            extends RuntimeException {
        ApplicationExitLedgerSummaryException(String message) {
            super(message);
        }
    }

    static final class ContainerExitSummaryException extends RuntimeException {
        ContainerExitSummaryException(String message) {
            super(message);
        }
    }

    /**
     * Sanitized copy of one ledger exit record: process name replaced by a role, reason, trace and
     * install state by labels, and importance, memory, API and version clamped at zero; reasonCode
     * and status are kept as given.
     */
    static final class ApplicationExitRecord {
        final long timestampMs;
        final int reasonCode;
        final String reason;
        final int status;
        final String processRole;
        final int importance;
        final long pssKb;
        final long rssKb;
        final String binaryAttribution;
        final String traceState;
        final int androidApi;
        final long collectorHostVersionCode;
        final int deliveryAttempt;

        private ApplicationExitRecord(
                long timestampMs,
                int reasonCode,
                String reason,
                int status,
                String processRole,
                int importance,
                long pssKb,
                long rssKb,
                String binaryAttribution,
                String traceState,
                int androidApi,
                long collectorHostVersionCode,
                int deliveryAttempt) {
            this.timestampMs = timestampMs;
            this.reasonCode = reasonCode;
            this.reason = reason;
            this.status = status;
            this.processRole = processRole;
            this.importance = importance;
            this.pssKb = pssKb;
            this.rssKb = rssKb;
            this.binaryAttribution = binaryAttribution;
            this.traceState = traceState;
            this.androidApi = androidApi;
            this.collectorHostVersionCode = collectorHostVersionCode;
            this.deliveryAttempt = deliveryAttempt;
        }

        /**
         * Shortcut for a first delivery attempt.
         */
        static ApplicationExitRecord fromRaw(ExitInfoRecord record, String hostPackage)
                throws InvalidRecordException {
            return create(record, hostPackage, 1);
        }

        /**
         * Only delivery attempts 1 and 2 are accepted, and a process whose role is unknown,
         * meaning neither the host nor one of its ":" subprocesses, is rejected rather than sent.
         */
        static ApplicationExitRecord create(
                ExitInfoRecord record,
                String hostPackage,
                int deliveryAttempt)
                throws InvalidRecordException {
            if (record == null || record.timestampMs <= 0) {
                throw new InvalidRecordException("invalid raw exit timestamp");
            }
            if (deliveryAttempt <= 0 || deliveryAttempt > 2) {
                throw new InvalidRecordException("invalid delivery attempt");
            }
            String role = ContainerExitInfoUpload.processRole(
                    hostPackage,
                    record.processName);
            if ("unknown".equals(role)) {
                throw new InvalidRecordException("raw exit process is outside Host boundary");
            }
            return new ApplicationExitRecord(
                    record.timestampMs,
                    record.reason,
                    ContainerExitInfoUpload.reasonLabel(record.reason),
                    record.status,
                    role,
                    Math.max(0, record.importance),
                    Math.max(0L, record.pssKb),
                    Math.max(0L, record.rssKb),
                    ContainerExitInfoUpload.describeInstallState(record.binaryAttribution),
                    ContainerExitInfoUpload.statusLabel(record.trace),
                    Math.max(0, record.androidApi),
                    Math.max(0L, record.hostVersionCode),
                    deliveryAttempt);
        }
        /**
         * Every int field is widened to long, and mode is fixed to all whatever the current mode
         * is.
         */
        Bundle toBundle() {
            Bundle bundle = new Bundle();
            bundle.putString("mode", ExitModeConfig.ALL.modeName());
            bundle.putLong("exit_timestamp_ms", timestampMs);
            bundle.putString("reason", reason);
            bundle.putLong("reason_code", reasonCode);
            bundle.putLong("status", status);
            bundle.putString("process_role", processRole);
            bundle.putLong("importance", importance);
            bundle.putLong("pss_kb", pssKb);
            bundle.putLong("rss_kb", rssKb);
            bundle.putString("binary_attribution", binaryAttribution);
            bundle.putString("trace_state", traceState);
            bundle.putLong("android_api", androidApi);
            bundle.putLong("collector_host_version", collectorHostVersionCode);
            bundle.putLong("delivery_attempt", deliveryAttempt);
            return bundle;
        }

        /**
         * Comma-separated entry placed inside buildLedgerSummary's entries list, where entries are
         * joined with "; ".
         */
        String toLogString() {
            return "timestampMs=" + timestampMs
                    + ",reason=" + reason + "(" + reasonCode + ")"
                    + ",status=" + status
                    + ",role=" + processRole
                    + ",importance=" + importance
                    + ",pssKb=" + pssKb
                    + ",rssKb=" + rssKb
                    + ",attribution=" + binaryAttribution
                    + ",traceState=" + traceState
                    + ",androidApi=" + androidApi
                    + ",collectorHostVersionCode=" + collectorHostVersionCode
                    + ",deliveryAttempt=" + deliveryAttempt;
        }
    }

}
