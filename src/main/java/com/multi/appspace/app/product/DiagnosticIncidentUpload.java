/*
 * Turns locally stored diagnostic incident JSON records into Firebase Analytics events and
 * Crashlytics non-fatal exceptions, and tallies each outcome in an UploadReport.
 * startBackgroundUpload hands the work to a thread pool. runUpload refreshes the latest incident
 * report, lists the stored incidents and wires a sink to the two SDKs. uploadAll then parses each
 * incident into an IncidentRecord of fixed lowercase labels and buckets, and sends it per channel;
 * the per-channel methods consult IncidentUploadStateStore before and after each SDK call. A
 * static AtomicBoolean keeps runUpload from overlapping itself within the process.
 */
package com.multi.appspace.app.product;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DiagnosticIncidentUpload {
    private static final String TAG = "DiagnosticIncidentUpload";
    private static final String INCIDENT_EVENT = "diagnostic_incident";
    /**
     * Per-run caps on SDK calls actually made, counted by analyticsCalls and crashlyticsCalls
     * rather than by incidents examined; once a cap is reached, further incidents only bump the
     * matching deferred counter.
     */
    private static final int ANALYTICS_LIMIT = 32;
    private static final int CRASHLYTICS_LIMIT = 16;
    /**
     * Process-wide guard shared by every caller of runUpload; it is claimed with compareAndSet and
     * cleared in a finally block, so an upload that throws does not leave it set.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean(false);
    /**
     * Holds only static members; the private constructor keeps it from being instantiated.
     */
    private DiagnosticIncidentUpload() {}
    public static void startBackgroundUpload(Context context, FirebaseAnalytics firebaseAnalytics,
            com.google.firebase.crashlytics.FirebaseCrashlytics crashlytics, String triggerReason) {
        // With any dependency missing, nothing is scheduled, persisted or logged.
        if (context == null || firebaseAnalytics == null || crashlytics == null) return;
        Context appContext = appContext(context);
        // Sanitized before the task is queued, so only lowercase letters, digits, '_', '-' and '.'
        // (at most 128 chars) reach the persisted key and the log, e.g. "Boot Complete" becomes
        // "boot_complete".
        String safeTrigger = sanitizeToken(triggerReason, 128);
        // If another upload already holds the guard, runUpload returns a busy report, and that
        // report is still persisted and logged with alreadyRunning=true.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            UploadReport report = runUpload(appContext, firebaseAnalytics, crashlytics);
            StartupDiagnostics.persistCrashDrain(appContext, "diagnostic_incident:" + safeTrigger,
                    report.toLogString());
            Log.i(TAG, "background upload trigger=" + safeTrigger + " completed " + report.toLogString());
        });
    }

    /**
     * Package-visible entry that runs synchronously on the calling thread; it returns a report on
     * every path instead of throwing for missing dependencies.
     */
    static UploadReport runUpload(Context context, FirebaseAnalytics firebaseAnalytics,
            com.google.firebase.crashlytics.FirebaseCrashlytics crashlytics) {
        if (context == null || firebaseAnalytics == null || crashlytics == null) {
            return UploadReport.unavailableReport();
        }
        // A second concurrent caller gets the busy report at once rather than waiting, with every
        // counter left at zero.
        if (!RUNNING.compareAndSet(false, true)) return UploadReport.busyReport();
        try {
            Context appContext = appContext(context);
            UploadReport refresh = new UploadReport();
            // A failed refresh does not abort the run: incidents already in the store are still
            // listed and uploaded, and only refreshFailed and refreshStatus record the failure.
            try {
                refresh.refreshStatus = IncidentReportLoader.loadLatest(appContext).state;
            } catch (Throwable t) {
                refresh.refreshFailed++;
                refresh.refreshStatus = "FAILED";
                Log.w(TAG, "Incident refresh failed; retained materialized incidents remain usable", t);
            }
            List<IncidentStore.StoredIncident> incidents =
                    new IncidentStore(appContext.getFilesDir()).listIncidents();
            // Adapts the two SDKs to UploadSink; any exception from logEvent or recordException
            // propagates to the per-channel upload methods, which count it as an SDK failure.
            UploadSink sink = new UploadSink() {
                @Override
                public void onAnalytics(IncidentRecord record, int sdkAttempt) {
                    firebaseAnalytics.logEvent(INCIDENT_EVENT, record.toBundle(sdkAttempt));
                }
                @Override
                public void onCrashlytics(IncidentRecord record, int sdkAttempt) {
                    crashlytics.recordException(record.toThrowable(sdkAttempt));
                }
            };
            // The clock, SDK level and a fixed 1010 host version code are passed in here.
            // uploadAll builds its own report, so the refresh results are copied onto it
            // afterwards.
            UploadReport report = uploadAll(incidents,
                    new IncidentUploadStateStore(appContext), sink,
                    appContext.getPackageName(), ExitModeConfig.current(), Build.VERSION.SDK_INT,
                    1010L, System.currentTimeMillis());
            report.refreshFailed = refresh.refreshFailed;
            report.refreshStatus = refresh.refreshStatus;
            return report;
        } finally {
            RUNNING.set(false);
        }
    }

    /**
     * Touches Android only through its arguments; sink and state store stand for both SDKs and the
     * persisted attempt state, and nowMs is the clock for every state store call.
     */
    static UploadReport uploadAll(List<IncidentStore.StoredIncident> incidents,
            IncidentUploadStateStore stateStore, UploadSink sink, String hostPackage,
            ExitModeConfig exitModeConfig, int androidApi, long hostVersionCode,
            long nowMs) {
        UploadReport report = new UploadReport();
        // Any null dependency or a non-positive clock marks the report unavailable with all
        // counters still zero.
        if (incidents == null || stateStore == null || sink == null || hostPackage == null
                || exitModeConfig == null || nowMs <= 0L) {
            report.unavailable = true;
            return report;
        }
        // Works on a copy so the caller's list is not reordered. Sorting oldest first, with ties
        // broken by incidentId, means that when a cap is hit the oldest incidents are the ones
        // sent and the newer ones are deferred.
        List<IncidentStore.StoredIncident> sorted = new ArrayList<>(incidents);
        sorted.sort(Comparator
                .comparingLong((IncidentStore.StoredIncident i) -> i.incidentTimeMs)
                .thenComparing(i -> i.incidentId));
        report.discovered = sorted.size();
        for (IncidentStore.StoredIncident raw : sorted) {
            IncidentRecord record;
            try {
                // A record that fails parsing is counted as invalid and skipped without touching
                // the state store.
                record = IncidentRecord.fromJson(raw.json, hostPackage, exitModeConfig,
                        androidApi, hostVersionCode);
            } catch (InvalidIncidentException ignored) {
                report.invalid++;
                continue;
            }
            // Actionable is counted before the manual-capture filter, so local-only records can
            // add to it too.
            if (record.actionable) report.actionable++;
            // Records whose normalized finding code is manual_capture count as localOnly and never
            // reach either channel.
            if (!record.notManualCapture) {
                report.localOnly++;
                continue;
            }
            report.examined++;
            // The budget is only consumed when the state store reports the attempt as ready, since
            // uploadAnalyticsEvent increments analyticsCalls only after that check.
            if (report.analyticsCalls < ANALYTICS_LIMIT) {
                uploadAnalyticsEvent(record, stateStore, sink, report, nowMs);
            } else {
                report.analyticsDeferred++;
            }
            // Non-actionable records go to Analytics only. Crashlytics is tried independently of
            // the Analytics outcome, even when the Analytics call was deferred or failed for the
            // same incident.
            if (!record.actionable) continue;
            if (report.crashlyticsCalls < CRASHLYTICS_LIMIT) {
                uploadCrashlyticsEvent(record, stateStore, sink, report, nowMs);
            } else {
                report.crashlyticsDeferred++;
            }
        }
        return report;
    }

    /**
     * Redacted view of one stored incident: most string fields hold values from a fixed label set
     * or a bucket name rather than raw JSON values. toParams is the single source for both the
     * Analytics bundle and the Crashlytics message.
     */
    static final class IncidentRecord {
        final String incidentId;
        final boolean actionable;
        final boolean notManualCapture;
        final String findingCode;
        final String exitReason;
        final String processRole;
        final String identityConfidence;
        final String evidenceLevel;
        final String memoryEvidence;
        final boolean systemLowMemorySeen;
        final String availMemoryBucket;
        final String ownRssBucket;
        final String trimBucket;
        final String usageAccessState;
        final String nearbyActivityRole;
        final String binaryAttribution;
        final String exitInfoMode;
        final int androidApi;
        final long hostVersionCode;
        private IncidentRecord(String incidentId, boolean actionable, boolean notManualCapture,
                String findingCode, String exitReason, String processRole, String identityConfidence,
                String evidenceLevel, String memoryEvidence, boolean systemLowMemorySeen,
                String availMemoryBucket, String ownRssBucket, String trimBucket,
                String usageAccessState, String nearbyActivityRole, String binaryAttribution,
                String exitInfoMode, int androidApi, long hostVersionCode) {
            this.incidentId = incidentId;
            this.actionable = actionable;
            this.notManualCapture = notManualCapture;
            this.findingCode = findingCode;
            this.exitReason = exitReason;
            this.processRole = processRole;
            this.identityConfidence = identityConfidence;
            this.evidenceLevel = evidenceLevel;
            this.memoryEvidence = memoryEvidence;
            this.systemLowMemorySeen = systemLowMemorySeen;
            this.availMemoryBucket = availMemoryBucket;
            this.ownRssBucket = ownRssBucket;
            this.trimBucket = trimBucket;
            this.usageAccessState = usageAccessState;
            this.nearbyActivityRole = nearbyActivityRole;
            this.binaryAttribution = binaryAttribution;
            this.exitInfoMode = exitInfoMode;
            this.androidApi = androidApi;
            this.hostVersionCode = hostVersionCode;
        }
        static IncidentRecord fromJson(JSONObject root, String hostPackage,
                ExitModeConfig exitModeConfig, int androidApi, long hostVersionCode)
                throws InvalidIncidentException {
            // schemaVersion must be exactly 1 and recordType must equal the event name; the
            // defaults -1 and "" make missing fields fail the check.
            if (root == null || root.optInt("schemaVersion", -1) != 1
                    || !INCIDENT_EVENT.equals(root.optString("recordType", ""))) {
                throw new InvalidIncidentException("schema mismatch");
            }
            String incidentId = root.optString("incidentId", "");
            // The id must be exactly 24 lowercase hex characters (uppercase is rejected), and
            // revision and incidentTimeMs must both be positive.
            if (!incidentId.matches("[a-f0-9]{24}") || root.optInt("revision", 0) <= 0
                    || root.optLong("incidentTimeMs", 0L) <= 0L) {
                throw new InvalidIncidentException("invalid local identity");
            }
            // A missing code defaults to "UNKNOWN", which normalizes to "other".
            String findingCode = normalizeFindingCode(root.optString("primaryFindingCode", "UNKNOWN"));
            boolean actionable = root.optBoolean("actionable", false);
            JSONArray anchors = root.optJSONArray("anchors");
            JSONObject identity = root.optJSONObject("identitySummary");
            JSONObject memory = root.optJSONObject("memorySummary");
            JSONObject trim = root.optJSONObject("trimSummary");
            JSONObject usage = root.optJSONObject("usageSummary");
            // notManualCapture is derived from the normalized code; the API level and version code
            // are clamped at zero, so a negative input is sent as 0.
            return new IncidentRecord(incidentId, actionable,
                    !"manual_capture".equals(findingCode), findingCode,
                    selectExitReason(anchors, findingCode), resolveGuestKind(anchors, findingCode, hostPackage),
                    normalizeConfidence(identity), evidenceLevel(root.optString("highestEvidenceLevel", "")),
                    memoryEvidenceLabel(memory), hasConclusionCode(memory, "SYSTEM_CONFIRMED_LOW_MEMORY"),
                    availableMemoryBucket(memory), peakRssBucket(memory), trimLevel(trim, memory),
                    permissionStateLabel(usage), recentActivityLabel(usage),
                    binaryAttributionLabel(anchors), exitModeConfig.modeName(),
                    Math.max(0, androidApi), Math.max(0L, hostVersionCode));
        }
        /**
         * toParams already encodes booleans as 1L/0L and numbers as Long, so the bundle holds only
         * long and string parameters.
         */
        Bundle toBundle(int sdkAttempt) {
            Bundle bundle = new Bundle();
            for (Map.Entry<String, Object> entry : toParams(sdkAttempt).entrySet()) {
                if (entry.getValue() instanceof Long) {
                    bundle.putLong(entry.getKey(), ((Long) entry.getValue()).longValue());
                } else {
                    bundle.putString(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
            return bundle;
        }
        /**
         * The message is the full log string. The real stack trace is replaced by two synthetic
         * frames built from sanitized finding code, evidence level and mode names, with line
         * number -1, so no frames from this thread are recorded.
         */
        Throwable toThrowable(int sdkAttempt) {
            DiagnosticIncidentSummaryException throwable =
                    new DiagnosticIncidentSummaryException(toLogString(sdkAttempt));
            throwable.setStackTrace(new StackTraceElement[] {
                    new StackTraceElement("diagnostic.incident." + sanitizeName(findingCode),
                            "materialized_summary", "local_identity_redacted", -1),
                    new StackTraceElement("diagnostic.incident.evidence." + sanitizeName(evidenceLevel),
                            "sdk_accepted_not_backend_ack", "mode_" + sanitizeName(exitInfoMode), -1)
            });
            return throwable;
        }
        /**
         * LinkedHashMap keeps insertion order, so the bundle and the log string list parameters in
         * this fixed order. sdkAttempt is clamped to at least 1, e.g. 0 is sent as 1.
         */
        Map<String, Object> toParams(int sdkAttempt) {
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("code", findingCode);
            params.put("actionable", actionable ? 1L : 0L);
            params.put("exit_reason", exitReason);
            params.put("process_role", processRole);
            params.put("identity_confidence", identityConfidence);
            params.put("evidence_level", evidenceLevel);
            params.put("memory_evidence", memoryEvidence);
            params.put("system_low_memory_seen", systemLowMemorySeen ? 1L : 0L);
            params.put("avail_memory_bucket", availMemoryBucket);
            params.put("own_rss_bucket", ownRssBucket);
            params.put("trim_bucket", trimBucket);
            params.put("usage_access_state", usageAccessState);
            params.put("nearby_activity_role", nearbyActivityRole);
            params.put("binary_attribution", binaryAttribution);
            params.put("exit_info_mode", exitInfoMode);
            params.put("android_api", (long) androidApi);
            params.put("host_version_code", hostVersionCode);
            params.put("sdk_attempt", (long) Math.max(1, sdkAttempt));
            return params;
        }
        /**
         * Produces space-separated key=value pairs, e.g. "code=java_crash actionable=1
         * exit_reason=none ...", followed by the transport boundary marker.
         */
        String toLogString(int sdkAttempt) {
            StringBuilder out = new StringBuilder();
            for (Map.Entry<String, Object> entry : toParams(sdkAttempt).entrySet()) {
                if (out.length() > 0) out.append(' ');
                out.append(entry.getKey()).append('=').append(entry.getValue());
            }
            return out.append(" transport_boundary=SDK_ACCEPTED_NOT_BACKEND_ACK").toString();
        }
    }

    /**
     * Mutable counters for one run, filled on a single thread; a record can add to several
     * counters, e.g. to both analyticsSdkAccepted and stateCommitFailed.
     */
    static final class UploadReport {
        int discovered;
        int examined;
        int actionable;
        int localOnly;
        int invalid;
        int analyticsCalls;
        int analyticsSdkAccepted;
        int analyticsStateCommitted;
        int analyticsSdkFailed;
        int analyticsAlreadyAccepted;
        int analyticsDeferred;
        int crashlyticsCalls;
        int crashlyticsSdkAccepted;
        int crashlyticsStateCommitted;
        int crashlyticsSdkFailed;
        int crashlyticsAlreadyAccepted;
        int crashlyticsDeferred;
        int retryPending;
        int exhausted;
        int stateUnavailable;
        int stateCommitFailed;
        int refreshFailed;
        boolean unavailable;
        boolean alreadyRunning;
        /**
         * Stays "NOT_RUN" when uploadAll is called directly, and in the busy and unavailable
         * reports.
         */
        String refreshStatus = "NOT_RUN";
        static UploadReport busyReport() {
            UploadReport report = new UploadReport();
            report.alreadyRunning = true;
            return report;
        }
        static UploadReport unavailableReport() {
            UploadReport report = new UploadReport();
            report.unavailable = true;
            return report;
        }
        String toLogString() {
            // refreshStatus comes from the loaded report state, so it is sanitized and capped at
            // 48 chars before logging.
            return "refreshStatus=" + DiagnosticIncidentUpload.sanitizeToken(refreshStatus, 48)
                    + " refreshFailed=" + refreshFailed
                    + " discovered=" + discovered + " examined=" + examined
                    + " actionable=" + actionable + " localOnly=" + localOnly
                    + " invalid=" + invalid + " analyticsCalls=" + analyticsCalls
                    + " analyticsSdkAccepted=" + analyticsSdkAccepted
                    + " analyticsStateCommitted=" + analyticsStateCommitted
                    + " analyticsSdkFailed=" + analyticsSdkFailed
                    + " analyticsAlreadyAccepted=" + analyticsAlreadyAccepted
                    + " analyticsDeferred=" + analyticsDeferred
                    + " crashlyticsCalls=" + crashlyticsCalls
                    + " crashlyticsSdkAccepted=" + crashlyticsSdkAccepted
                    + " crashlyticsStateCommitted=" + crashlyticsStateCommitted
                    + " crashlyticsSdkFailed=" + crashlyticsSdkFailed
                    + " crashlyticsAlreadyAccepted=" + crashlyticsAlreadyAccepted
                    + " crashlyticsDeferred=" + crashlyticsDeferred
                    + " retryPending=" + retryPending
                    + " exhausted=" + exhausted
                    + " stateUnavailable=" + stateUnavailable
                    + " stateCommitFailed=" + stateCommitFailed
                    + " unavailable=" + unavailable + " alreadyRunning=" + alreadyRunning
                    + " semantics=SDK_ACCEPTED_NOT_BACKEND_ACK";
        }
    }

    /**
     * A throw from either method is treated as an SDK failure and recorded with the state store as
     * a failed attempt.
     */
    interface UploadSink {
        void onAnalytics(IncidentRecord record, int sdkAttempt) throws Exception;
        void onCrashlytics(IncidentRecord record, int sdkAttempt) throws Exception;
    }

    /**
     * Checked signal for a rejected record; uploadAll only counts it and does not read the
     * message.
     */
    static final class InvalidIncidentException extends Exception {
        InvalidIncidentException(String message) { super(message); }
    }

    /**
     * Carrier for the Crashlytics summary; here it is only passed to recordException, never
     * thrown.
     */
    static final class DiagnosticIncidentSummaryException extends RuntimeException {
        DiagnosticIncidentSummaryException(String message) {
            super(message);
        }
    }

    /**
     * Scans the APPLICATION_EXIT_INFO anchors in order. The first reason becomes the fallback, and
     * the scan returns early on a reason that matches the finding code suffix or is low_memory.
     * For example, anchors CRASH then LOW_MEMORY with finding system_exit_anr give "low_memory";
     * if only CRASH existed, they give "crash".
     */
    private static String selectExitReason(JSONArray anchors, String findingCode) {
        if (anchors == null) return "none";
        String primary = "none";
        for (int i = 0; i < anchors.length(); i++) {
            JSONObject anchor = anchors.optJSONObject(i);
            if (anchor == null
                    || !"APPLICATION_EXIT_INFO".equals(anchor.optString("sourceType", ""))) continue;
            String reason = normalizeExitReason(anchor.optString("eventCode", ""));
            // An anchor whose code normalizes to "none" leaves primary at "none", so the next
            // anchor can still become the fallback.
            if ("none".equals(primary)) primary = reason;
            if (findingCode.equals("system_exit_" + reason) || "low_memory".equals(reason)) {
                return reason;
            }
        }
        return primary;
    }

    /**
     * Returns the first role other than "unknown", preferring anchors from the finding's own
     * source type and falling back to any anchor.
     */
    private static String resolveGuestKind(JSONArray anchors, String findingCode,
            String hostPackage) {
        if (anchors == null) return "unknown";
        String sourceType = sourceTypeFor(findingCode);
        // First pass only looks at anchors of the finding's source type, second pass at all anchors.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < anchors.length(); i++) {
                JSONObject anchor = anchors.optJSONObject(i);
                // sourceTypeFor returns "" for unmapped findings, so the first pass then matches
                // only anchors with an empty or missing sourceType.
                if (anchor == null || (pass == 0
                        && !sourceType.equals(anchor.optString("sourceType", "")))) continue;
                String role = classifyProcessRole(anchor, hostPackage);
                if (!"unknown".equals(role)) return role;
            }
        }
        return "unknown";
    }

    /**
     * Guest package checks take precedence; the physical process is compared with the host only
     * when guestPackage is empty. E.g. physicalProcess "pkg:x" with host "pkg" gives "server".
     */
    private static String classifyProcessRole(JSONObject anchor, String hostPackage) {
        String guestPackage = anchor.optString("guestPackage", "");
        if (GuestPackageNames.isNteGuestPackage(guestPackage)) {
            return "nte_guest";
        }
        if ("com.google.android.gms".equals(guestPackage)
                || "com.google.android.gsf".equals(guestPackage)
                || "com.android.vending".equals(guestPackage)) return "gms_guest";
        if (!guestPackage.isEmpty()) return "other_guest";
        String physical = anchor.optString("physicalProcess", "");
        if (hostPackage != null && hostPackage.equals(physical)) return "host";
        if (hostPackage != null && (hostPackage + ":x").equals(physical)) return "server";
        return "unknown";
    }

    /**
     * Exact, case-sensitive match inside conclusionCodes; a missing summary or array gives false.
     */
    private static boolean hasConclusionCode(JSONObject memory, String wanted) {
        JSONArray codes = memory == null ? null : memory.optJSONArray("conclusionCodes");
        if (codes == null) return false;
        for (int i = 0; i < codes.length(); i++) {
            if (wanted.equals(codes.optString(i, ""))) return true;
        }
        return false;
    }

    /**
     * The labels are ordered by priority, and the first code present wins, e.g.
     * MEMORY_PRESSURE_CORRELATED plus INSUFFICIENT_MEMORY_EVIDENCE gives
     * memory_pressure_correlated.
     */
    private static String memoryEvidenceLabel(JSONObject memory) {
        String[][] labels = {
                {"SYSTEM_CONFIRMED_LOW_MEMORY", "system_confirmed_low_memory"},
                {"MEMORY_PRESSURE_CORRELATED", "memory_pressure_correlated"},
                {"OWN_PROCESS_GROWTH_CORRELATED", "own_process_growth_correlated"},
                {"NO_SYSTEM_MEMORY_PRESSURE_OBSERVED", "no_system_memory_pressure_observed"},
                {"INSUFFICIENT_MEMORY_EVIDENCE", "insufficient_memory_evidence"}
        };
        for (String[] label : labels) {
            if (hasConclusionCode(memory, label[0])) return label[1];
        }
        return "unknown";
    }

    /**
     * A non-positive minimum is unknown. below_threshold needs a positive threshold that the
     * minimum does not exceed, e.g. 300 MiB against 400 MiB; otherwise the minimum is bucketed.
     */
    private static String availableMemoryBucket(JSONObject memory) {
        if (memory == null) return "unknown";
        long minimum = memory.optLong("minimumAvailableBytes", 0L);
        long threshold = memory.optLong("thresholdBytesAtMinimum", 0L);
        if (minimum <= 0L) return "unknown";
        if (threshold > 0L && minimum <= threshold) return "below_threshold";
        return memoryBucket(minimum);
    }

    /**
     * Takes the largest rssKb across samples, e.g. 600000 kB is 614,400,000 bytes, which falls in
     * 512m_1g; no positive sample gives unknown.
     */
    private static String peakRssBucket(JSONObject memory) {
        JSONArray exitInfoMemory = memory == null
                ? null : memory.optJSONArray("exitInfoMemory");
        long maxRssKb = 0L;
        if (exitInfoMemory != null) {
            for (int i = 0; i < exitInfoMemory.length(); i++) {
                JSONObject sample = exitInfoMemory.optJSONObject(i);
                if (sample != null) maxRssKb = Math.max(maxRssKb, sample.optLong("rssKb", 0L));
            }
        }
        return maxRssKb > 0L ? memoryBucket(kbToBytes(maxRssKb)) : "unknown";
    }

    /**
     * Inputs above the fixed cap map to Long.MAX_VALUE; others are multiplied by 1024.
     */
    private static long kbToBytes(long kilobytes) {
        return kilobytes > 9007199254740991L ? Long.MAX_VALUE : kilobytes * 1024L;
    }

    /**
     * Binary units with inclusive lower bounds, e.g. exactly 1 GiB (1,073,741,824 bytes) gives
     * "1g_2g".
     */
    private static String memoryBucket(long bytes) {
        if (bytes < 512L * 1024L * 1024L) return "under_512m";
        if (bytes < 1024L * 1024L * 1024L) return "512m_1g";
        if (bytes < 2048L * 1024L * 1024L) return "1g_2g";
        if (bytes < 4096L * 1024L * 1024L) return "2g_4g";
        return "4g_plus";
    }

    /**
     * severeTrimObserved takes precedence. Then any trim event at level 40 or above, then any
     * event. "none_observed" is only claimed when at least one system sample succeeded.
     */
    private static String trimLevel(JSONObject trim, JSONObject memory) {
        if (memory != null && memory.optBoolean("severeTrimObserved", false)) return "severe";
        int events = trim == null ? 0 : trim.optInt("events", 0);
        int maxLevel = trim == null ? 0 : trim.optInt("maxLevel", 0);
        if (events > 0 && maxLevel >= 40) return "moderate_or_higher";
        if (events > 0) return "observed";
        if (memory != null && memory.optInt("successfulSystemSamples", 0) > 0) return "none_observed";
        return "unknown";
    }

    /**
     * Only the five listed states pass, lowercased; anything else becomes unknown.
     */
    private static String permissionStateLabel(JSONObject usage) {
        String value = usage == null ? "UNKNOWN" : usage.optString("permissionState", "UNKNOWN");
        if ("GRANTED".equals(value) || "NOT_GRANTED".equals(value)
                || "REVOKED".equals(value) || "UNAVAILABLE".equals(value)
                || "UNKNOWN".equals(value)) return value.toLowerCase(Locale.US);
        return "unknown";
    }

    /**
     * Reports "none" only when snapshots exist and no package was recently active; a positive
     * count is never sent, only "unknown".
     */
    private static String recentActivityLabel(JSONObject usage) {
        return usage != null && usage.optInt("snapshots", 0) > 0
                && usage.optInt("recentlyActivePackageCount", 0) <= 0 ? "none" : "unknown";
    }

    /**
     * Any anchor from another source forces current_or_unverified, even when every exit anchor
     * says PRE_CURRENT_INSTALL_OR_UPDATE.
     */
    private static String binaryAttributionLabel(JSONArray anchors) {
        if (anchors == null) return "unknown";
        boolean current = false;
        boolean pre = false;
        boolean nonExitAnchor = false;
        for (int i = 0; i < anchors.length(); i++) {
            JSONObject anchor = anchors.optJSONObject(i);
            if (anchor == null) continue;
            if (!"APPLICATION_EXIT_INFO".equals(anchor.optString("sourceType", ""))) {
                nonExitAnchor = true;
                continue;
            }
            String value = anchor.optString("binaryAttribution", "");
            current |= "AT_OR_AFTER_CURRENT_INSTALL_OR_UPDATE_UNVERIFIED".equals(value);
            pre |= "PRE_CURRENT_INSTALL_OR_UPDATE".equals(value);
        }
        if (current || nonExitAnchor) return "current_or_unverified";
        if (pre) return "pre_current_install_or_update";
        return "unknown";
    }

    /**
     * Unrecognized or empty levels map to unavailable.
     */
    private static String evidenceLevel(String value) {
        if ("DIRECT_SYSTEM".equals(value) || "DIRECT_PROCESS".equals(value)
                || "STRONG_CORRELATION".equals(value) || "CONTEXT_ONLY".equals(value)
                || "UNAVAILABLE".equals(value)) return value.toLowerCase(Locale.US);
        return "unavailable";
    }

    /**
     * A missing summary or an unlisted value maps to unknown.
     */
    private static String normalizeConfidence(JSONObject identity) {
        String value = identity == null ? "UNKNOWN" : identity.optString("bestConfidence", "UNKNOWN");
        if ("VERIFIED".equals(value) || "STRONG".equals(value)
                || "CONTEXT_ONLY".equals(value) || "UNKNOWN".equals(value)) {
            return value.toLowerCase(Locale.US);
        }
        return "unknown";
    }

    /**
     * Maps raw codes onto stable labels. SYSTEM_EXIT_LOW_MEMORY gives system_exit_low_memory,
     * SYSTEM_EXIT_REASON_42 gives system_exit_other, and SYSTEM_EXIT_FOO gives system_exit_none,
     * because unlisted reasons normalize to "none".
     */
    static String normalizeFindingCode(String value) {
        String normalized = value == null ? "" : value;
        switch (normalized) {
            case "VERIFIED_JAVA_THROWABLE": return "java_crash";
            case "NATIVE_FATAL_SIGNAL_RECORDED": return "native_crash";
            case "NATIVE_SIGNAL_RECOVERED": return "native_signal_recovered";
            case "LEGACY_LOW_MEMORY_EPISODE": return "legacy_low_memory";
            case "RUNTIME_ANOMALY_RECORDED": return "runtime_anomaly";
            case "LOCAL_EVENT_RECORDED": return "local_event";
            case "MANUAL_SESSION_CAPTURE": return "manual_capture";
            case "GUEST_LAUNCH_FAILURE": return "guest_launch_failure";
            default:
                if (normalized.startsWith("SYSTEM_EXIT_")) {
                    String reason = normalizeExitReason(normalized.substring("SYSTEM_EXIT_".length()));
                    return "unknown_integer".equals(reason)
                            ? "system_exit_other" : "system_exit_" + reason;
                }
                return "other";
        }
    }

    /**
     * Reverse mapping from finding label to the anchor sourceType string that resolveGuestKind
     * searches first; unmapped labels give "".
     */
    private static String sourceTypeFor(String findingCode) {
        if ("java_crash".equals(findingCode)) return "JAVA_CRASH";
        if ("native_crash".equals(findingCode)) return "NATIVE_CRASH";
        if (findingCode.startsWith("system_exit_")) return "APPLICATION_EXIT_INFO";
        if ("runtime_anomaly".equals(findingCode)) return "RUNTIME_ANOMALY";
        if ("legacy_low_memory".equals(findingCode)) return "LEGACY_LOW_MEMORY_EPISODE";
        if ("guest_launch_failure".equals(findingCode)) return "LAUNCH_FAILURE";
        if ("native_signal_recovered".equals(findingCode)) return "NATIVE_RECOVERED_SIGNAL";
        return "";
    }

    /**
     * The input is upper-cased first, so "low_memory" and "LOW_MEMORY" both give low_memory.
     * Unlisted values starting with REASON_ give unknown_integer, and any other value, including
     * empty, gives none.
     */
    private static String normalizeExitReason(String value) {
        String reason = value == null ? "" : value.toUpperCase(Locale.US);
        switch (reason) {
            case "EXIT_SELF": case "SIGNALED": case "CRASH": case "CRASH_NATIVE":
            case "ANR": case "LOW_MEMORY": case "DEPENDENCY_DIED":
            case "INITIALIZATION_FAILURE": case "PERMISSION_CHANGE":
            case "EXCESSIVE_RESOURCE_USAGE": case "USER_REQUESTED": case "USER_STOPPED":
            case "FREEZER": case "PACKAGE_STATE_CHANGE": case "PACKAGE_UPDATED":
            case "OTHER": case "UNKNOWN":
                return reason.toLowerCase(Locale.US);
            default:
                return reason.startsWith("REASON_") ? "unknown_integer" : "none";
        }
    }

    /**
     * Builds stack frame name segments: sanitized to 96 chars, with hyphens turned into
     * underscores.
     */
    private static String sanitizeName(String value) {
        return sanitizeToken(value, 96).replace('-', '_');
    }

    /**
     * Lowercases each char, keeps a-z, 0-9, '_', '-' and '.', and replaces anything else with '_',
     * stopping at maxLength; e.g. "Boot Complete!" gives "boot_complete_". Empty or null input
     * gives "unknown".
     */
    private static String sanitizeToken(String value, int maxLength) {
        String source = value == null ? "" : value;
        StringBuilder out = new StringBuilder(Math.min(source.length(), maxLength));
        for (int i = 0; i < source.length() && out.length() < maxLength; i++) {
            char ch = Character.toLowerCase(source.charAt(i));
            if ((ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9')
                    || ch == '_' || ch == '-' || ch == '.') {
                out.append(ch);
            } else {
                out.append('_');
            }
        }
        return out.length() > 0 ? out.toString() : "unknown";
    }

    /**
     * Prefers the application context and falls back to the given context when
     * getApplicationContext returns null.
     */
    private static Context appContext(Context context) {
        Context app = context == null ? null : context.getApplicationContext();
        return app != null ? app : context;
    }

    /**
     * Handles only non-ready results. EXHAUSTED and INVALID share counters across both channels,
     * and INVALID adds to the same invalid counter as parse rejections. Any other status is
     * counted as stateUnavailable.
     */
    private static void countAttemptResult(IncidentUploadStateStore.AttemptResult result, UploadReport report,
            boolean analytics) {
        switch (result.status) {
            case ALREADY_ACCEPTED:
                if (analytics) report.analyticsAlreadyAccepted++;
                else report.crashlyticsAlreadyAccepted++;
                break;
            case EXHAUSTED: report.exhausted++; break;
            case INVALID: report.invalid++; break;
            default: report.stateUnavailable++; break;
        }
    }

    /**
     * Registers the attempt with the store before the SDK call and the outcome after it;
     * start.attempts is handed to the sink and becomes sdk_attempt.
     */
    private static void uploadAnalyticsEvent(IncidentRecord record,
            IncidentUploadStateStore stateStore, UploadSink sink, UploadReport report, long nowMs) {
        IncidentUploadStateStore.AttemptResult start = stateStore.recordAttempt(record.incidentId,
                IncidentUploadStateStore.UploadChannel.ANALYTICS, record.actionable, nowMs);
        if (!start.isReady()) { countAttemptResult(start, report, true); return; }
        report.analyticsCalls++;
        try {
            sink.onAnalytics(record, start.attempts);
            // Acceptance is counted before the state commit, so a failed recordResult shows up as
            // stateCommitFailed and analyticsSdkAccepted can exceed analyticsStateCommitted.
            report.analyticsSdkAccepted++;
            if (stateStore.recordResult(record.incidentId, IncidentUploadStateStore.UploadChannel.ANALYTICS,
                    true, nowMs)) {
                report.analyticsStateCommitted++;
            } else report.stateCommitFailed++;
        } catch (Throwable t) {
            report.analyticsSdkFailed++;
            if (!stateStore.recordResult(record.incidentId, IncidentUploadStateStore.UploadChannel.ANALYTICS,
                    false, nowMs)) {
                report.stateCommitFailed++;
            }
            // Local tally only: a failure on attempt 1 counts as retryPending, and a failure on
            // attempt 2 or later counts as exhausted.
            if (start.attempts >= 2) report.exhausted++; else report.retryPending++;
        }
    }

    /**
     * Mirrors the Analytics path on the Crashlytics channel and passes true for actionable, since
     * uploadAll sends only actionable records here.
     */
    private static void uploadCrashlyticsEvent(IncidentRecord record,
            IncidentUploadStateStore stateStore, UploadSink sink, UploadReport report, long nowMs) {
        IncidentUploadStateStore.AttemptResult start = stateStore.recordAttempt(record.incidentId,
                IncidentUploadStateStore.UploadChannel.CRASHLYTICS, true, nowMs);
        if (!start.isReady()) { countAttemptResult(start, report, false); return; }
        report.crashlyticsCalls++;
        try {
            sink.onCrashlytics(record, start.attempts);
            report.crashlyticsSdkAccepted++;
            if (stateStore.recordResult(record.incidentId, IncidentUploadStateStore.UploadChannel.CRASHLYTICS,
                    true, nowMs)) {
                report.crashlyticsStateCommitted++;
            } else report.stateCommitFailed++;
        } catch (Throwable t) {
            report.crashlyticsSdkFailed++;
            if (!stateStore.recordResult(record.incidentId, IncidentUploadStateStore.UploadChannel.CRASHLYTICS,
                    false, nowMs)) {
                report.stateCommitFailed++;
            }
            // Same rule as Analytics: attempt 1 failing is retryPending, a later failing attempt
            // is exhausted.
            if (start.attempts >= 2) report.exhausted++; else report.retryPending++;
        }
    }
}
