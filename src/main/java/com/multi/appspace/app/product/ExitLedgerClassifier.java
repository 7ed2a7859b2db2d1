/*
 * Turns a list of exit ledger records into archived low-memory diagnostics and a persisted run
 * status. classifyExitLedger drives the flow. It converts each usable ExitInfoRecord into an
 * ExitRecord and passes them to buildEpisodes, which clusters them by time and has
 * ExitEpisode.build summarize and fingerprint each cluster. Each episode whose records match a
 * pending package is then archived through StartupDiagnostics. Run counters live in a
 * ClassificationResult that persistStatus writes to a private SharedPreferences file, and
 * getClassifierStatus reads those same keys back into a one-line status string.
 */
package com.multi.appspace.app.product;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Groups low-memory process exits from the exit ledger into episodes and
 * archives a bounded diagnostic for each episode that touches a pending
 * package. Only low-memory exits and SIGKILL signals count; other signals
 * such as SIGABRT are not treated as low-memory terminations.
 */
public final class ExitLedgerClassifier {

    /**
     * Written as schemaVersion at the top of every episode JSON object produced by
     * ExitEpisode.toJson.
     */
    public static final int SCHEMA_VERSION = 1;
    /**
     * ExitEpisode.build picks this code only when its episode holds no SIGKILL exit; a single
     * SIGKILL switches it to the cascade code below.
     */
    public static final String LOW_MEMORY_EVENT_CODE = "container.exit.low_memory";
    public static final String LOW_MEMORY_CASCADE_EVENT_CODE =
            "container.exit.low_memory_cascade";

    /**
     * Largest gap allowed between two consecutive exits in one episode. For exits at 0, 1500 and
     * 3000 ms each gap is 1500, so they share an episode; an exit at 6000 ms is 3000 after the
     * last one and starts a new episode.
     */
    static final long CLUSTER_GAP_MS = 2_000L;
    /**
     * Largest span from an episode's first exit. Exits chained every 1500 ms never break the gap
     * rule, but the one at 31500 ms is more than 30000 ms after the first at 0 and starts a new
     * episode.
     */
    static final long EPISODE_WINDOW_MS = 30_000L;

    private static final String TAG = "ContainerExitInfo";
    /**
     * Preference file and keys shared by persistStatus, which writes them, and
     * getClassifierStatus, which reads them; renaming one side breaks the status report.
     */
    private static final String PREFS_NAME = "container_exit_info";
    private static final String PREF_LAST_COLLECT_AT_MS = "last_collect_at_ms";
    private static final String PREF_LAST_STATUS = "last_status";
    private static final String PREF_LAST_SUMMARY = "last_summary";
    private static final String PREF_LAST_DURATION_MS = "last_duration_ms";
    /**
     * Fifteen minutes (900000 ms), passed with an episode's last timestamp to
     * StartupDiagnostics.findLaunchEvent.
     */
    private static final long LEDGER_LOOKUP_WINDOW_MS = 15L * 60L * 1_000L;

    /**
     * Cap on the records kept per episode; build keeps only the newest 64 after sorting.
     */
    private static final int MAX_EPISODE_ENTRIES = 64;

    private ExitLedgerClassifier() {
    }

    /**
     * Maps null to an empty string so later equals, isEmpty and contains calls never see null.
     */
    static String toSafeString(String value) {
        return orEmpty(value);
    }

    /**
     * Normalized, immutable copy of one exit: text fields are never null and memory sizes are
     * never negative.
     */
    static final class ExitRecord {
        final long timestampMs;
        final int pid;
        final int uid;
        final String packageName;
        final String processName;
        final int reason;
        final int status;
        final int importance;
        final long pssKb;
        final long rssKb;
        final String description;

        /**
         * Records built through this constructor carry an empty packageName, so matchesPackages
         * never matches them.
         */
        ExitRecord(long timestampMs, int pid, int uid, String processName,
                   int reason, int status, int importance,
                   long pssKb, long rssKb, String description) {
            this(timestampMs, pid, uid, "", processName, reason, status,
                    importance, pssKb, rssKb, description);
        }

        private ExitRecord(long timestampMs, int pid, int uid, String packageName,
                   String processName, int reason, int status, int importance,
                   long pssKb, long rssKb, String description) {
            this.timestampMs = timestampMs;
            this.pid = pid;
            this.uid = uid;
            // Through fromRecord this holds the ledger record's exitFingerprint; matchesPackages
            // compares it with the pending package names.
            this.packageName = toSafeString(packageName);
            // sanitizeText turns null into an empty string, so the processName comparators and the
            // equals check in build never meet null; names are cut to 256 characters and
            // descriptions to 512.
            this.processName = sanitizeText(processName, 256);
            this.reason = reason;
            this.status = status;
            this.importance = importance;
            // Negative readings are clamped to 0, which lets build start its maxima at 0 without
            // losing anything.
            this.pssKb = Math.max(0L, pssKb);
            this.rssKb = Math.max(0L, rssKb);
            this.description = sanitizeText(description, 512);
        }

        /**
         * Maps the ledger's realUid to uid and its exitFingerprint to packageName; every other
         * field goes through the private constructor's clamping and sanitizing.
         */
        static ExitRecord fromRecord(ExitInfoRecord record) {
            return new ExitRecord(record.timestampMs, record.pid, record.realUid,
                    record.exitFingerprint, record.processName, record.reason,
                    record.status, record.importance, record.pssKb, record.rssKb,
                    record.description);
        }

        boolean isLowMemoryKill() {
            // A signalled exit counts only when the signal is SIGKILL (9).
            return reason == ApplicationExitInfo.REASON_LOW_MEMORY
                    || (reason == ApplicationExitInfo.REASON_SIGNALED
                    && status == 9);
        }

        /**
         * One entry of an episode's entries array. uid and packageName are not written, and
         * signalName is filled only for signaled exits and left empty otherwise.
         */
        JSONObject toJson() throws Exception {
            JSONObject json = new JSONObject();
            json.put("timestampMs", timestampMs);
            json.put("pid", pid);
            json.put("processName", processName);
            json.put("reason", reason);
            json.put("reasonName", ExitInfoRecord.reasonName(reason));
            json.put("status", status);
            json.put("signalName", reason == ApplicationExitInfo.REASON_SIGNALED
                    ? signalName(status) : "");
            json.put("importance", importance);
            json.put("pssKb", pssKb);
            json.put("rssKb", rssKb);
            json.put("description", description);
            return json;
        }
    }

    /**
     * Summary of one time cluster: counts, maxima and an id derived from the kept records, which
     * are held in an unmodifiable list.
     */
    static final class ExitEpisode {
        final String episodeId;
        final String eventCode;
        final long firstTimestampMs;
        final long lastTimestampMs;
        final List<ExitRecord> records;
        final int lowMemoryCount;
        final int sigkillCount;
        final int foregroundSigkillCount;
        final boolean mainHostLowMemory;
        final long maxPssKb;
        final long maxRssKb;

        private ExitEpisode(String episodeId, String eventCode,
                            long firstTimestampMs, long lastTimestampMs,
                            List<ExitRecord> records, int lowMemoryCount,
                            int sigkillCount, int foregroundSigkillCount,
                            boolean mainHostLowMemory, long maxPssKb,
                            long maxRssKb) {
            this.episodeId = episodeId;
            this.eventCode = eventCode;
            this.firstTimestampMs = firstTimestampMs;
            this.lastTimestampMs = lastTimestampMs;
            this.records = records;
            this.lowMemoryCount = lowMemoryCount;
            this.sigkillCount = sigkillCount;
            this.foregroundSigkillCount = foregroundSigkillCount;
            this.mainHostLowMemory = mainHostLowMemory;
            this.maxPssKb = maxPssKb;
            this.maxRssKb = maxRssKb;
        }

        /**
         * Returns null for null or empty input. Sorting by time, then pid, then process name makes
         * the kept records and therefore the fingerprint independent of input order.
         */
        static ExitEpisode build(List<ExitRecord> records, String physicalPackage) {
            if (records == null || records.isEmpty()) return null;
            List<ExitRecord> sorted = new ArrayList<>(records);
            Collections.sort(sorted, Comparator.comparingLong(ExitEpisode::timestampOf)
                    .thenComparingInt(ExitEpisode::pidOf)
                    .thenComparing(ExitEpisode::processNameOf));
            // Keep only the most recent entries.
            if (sorted.size() > MAX_EPISODE_ENTRIES) {
                // With 70 sorted records this keeps indices 6 to 69; every count, maximum and the
                // first and last timestamps then describe only those 64.
                sorted = new ArrayList<>(sorted.subList(
                        sorted.size() - MAX_EPISODE_ENTRIES, sorted.size()));
            }
            int lowMemoryCount = 0;
            int sigkillCount = 0;
            int foregroundSigkillCount = 0;
            boolean mainHostLowMemory = false;
            long maxPssKb = 0L;
            long maxRssKb = 0L;
            for (ExitRecord item : sorted) {
                // Only REASON_LOW_MEMORY and REASON_SIGNALED with status 9 are counted, but every
                // kept record still feeds the PSS and RSS maxima.
                if (item.reason == ApplicationExitInfo.REASON_LOW_MEMORY) {
                    lowMemoryCount++;
                    // Exact string equality: classifyExitLedger passes the app's package name, so
                    // a process named with a suffix such as a colon and a service name does not
                    // set this flag.
                    if (item.processName.equals(physicalPackage)) {
                        mainHostLowMemory = true;
                    }
                } else if (item.reason == ApplicationExitInfo.REASON_SIGNALED
                        && item.status == 9) {
                    sigkillCount++;
                    // Android importance values grow as a process becomes less important, so any
                    // value at or below IMPORTANCE_FOREGROUND counts as a foreground kill.
                    if (item.importance <= ActivityManager.RunningAppProcessInfo
                            .IMPORTANCE_FOREGROUND) {
                        foregroundSigkillCount++;
                    }
                }
                maxPssKb = Math.max(maxPssKb, item.pssKb);
                maxRssKb = Math.max(maxRssKb, item.rssKb);
            }
            // For example, 3 low-memory exits plus 1 SIGKILL give lowMemoryCount 3, sigkillCount 1
            // and the cascade event code.
            String eventCode = sigkillCount > 0 ? LOW_MEMORY_CASCADE_EVENT_CODE
                    : LOW_MEMORY_EVENT_CODE;
            // first and last come from the ends of the sorted, trimmed list, so lastTimestampMs is
            // never below firstTimestampMs.
            return new ExitEpisode(computeFingerprint(sorted, physicalPackage),
                    eventCode, sorted.get(0).timestampMs,
                    sorted.get(sorted.size() - 1).timestampMs,
                    Collections.unmodifiableList(sorted), lowMemoryCount,
                    sigkillCount, foregroundSigkillCount, mainHostLowMemory,
                    maxPssKb, maxRssKb);
        }

        /**
         * Returns false for a null or empty set. Records with an empty packageName are skipped,
         * and one matching record is enough.
         */
        boolean matchesPackages(Set<String> packages) {
            if (packages == null || packages.isEmpty()) return false;
            for (ExitRecord record : records) {
                if (!record.packageName.isEmpty() && packages.contains(record.packageName)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Builds the archived diagnostic. It takes the host package from the context rather than
         * the string given to build, and stamps collectedAtMs from the wall clock at serialization
         * time.
         */
        JSONObject toJson(Context context, PackageInfo info,
                          StartupDiagnostics.LaunchEvent recentLaunch,
                          boolean lmkReportSupported) throws Exception {
            JSONObject json = new JSONObject();
            json.put("schemaVersion", SCHEMA_VERSION);
            json.put("eventCode", eventCode);
            json.put("episodeId", episodeId);
            json.put("firstTimestampMs", firstTimestampMs);
            json.put("lastTimestampMs", lastTimestampMs);
            json.put("durationMs", Math.max(0L, lastTimestampMs - firstTimestampMs));
            json.put("lowMemoryCount", lowMemoryCount);
            json.put("sigkillCount", sigkillCount);
            json.put("foregroundSigkillCount", foregroundSigkillCount);
            json.put("mainHostLowMemory", mainHostLowMemory);
            json.put("maxPssKb", maxPssKb);
            json.put("maxRssKb", maxRssKb);
            json.put("physicalPackage", context.getPackageName());
            json.put("hostVersionName", toSafeString(info.versionName));
            json.put("hostVersionCode", info.getLongVersionCode());
            json.put("androidApi", Build.VERSION.SDK_INT);
            json.put("manufacturer", sanitizeText(Build.MANUFACTURER, 64));
            json.put("model", sanitizeText(Build.MODEL, 64));
            json.put("lowMemoryKillReportSupported", lmkReportSupported);
            json.put("collectedAtMs", System.currentTimeMillis());
            json.put("attribution", "APPLICATION_EXIT_INFO_PHYSICAL_PROCESS");
            json.put("transportBoundary", "local archive; Firebase receives bounded aggregate only");
            // Without a launch event, placeholder values (empty strings, userId -1, timestamp 0,
            // attribution UNAVAILABLE) keep every key present, so readers can rely on a fixed set
            // of fields.
            if (recentLaunch != null) {
                json.put("recentLaunchPackage", recentLaunch.packageName);
                json.put("recentLaunchUserId", recentLaunch.userId);
                json.put("recentLaunchStage", recentLaunch.stage);
                json.put("recentLaunchTimestampMs", recentLaunch.timestampMs);
                json.put("recentLaunchAttribution", "CONTEXT_ONLY_NOT_PROCESS_PROOF");
            } else {
                json.put("recentLaunchPackage", "");
                json.put("recentLaunchUserId", -1);
                json.put("recentLaunchStage", "");
                json.put("recentLaunchTimestampMs", 0L);
                json.put("recentLaunchAttribution", "UNAVAILABLE");
            }
            JSONArray array = new JSONArray();
            for (ExitRecord record : records) {
                array.put(record.toJson());
            }
            json.put("entries", array);
            return json;
        }

        private static long timestampOf(ExitRecord record) {
            return record.timestampMs;
        }

        private static int pidOf(ExitRecord record) {
            return record.pid;
        }

        private static String processNameOf(ExitRecord record) {
            return record.processName;
        }
    }

    /**
     * Mutable counters filled in during one classifyExitLedger run. status stays UNAVAILABLE until
     * a run finishes or fails.
     */
    public static final class ClassificationResult {
        int scanned;
        int pending;
        int preCurrentSkipped;
        int candidates;
        int episodes;
        int archived;
        int failed;
        boolean lmkReportSupported;
        long durationMs;
        String status = "UNAVAILABLE";
        String error = "";

        /**
         * Leaves status at UNAVAILABLE; classifyExitLedger returns this only when context is null,
         * before any preferences are opened.
         */
        static ClassificationResult withError(String error) {
            ClassificationResult result = new ClassificationResult();
            result.error = error;
            return result;
        }

        /**
         * The error part is appended only when error is non-empty, e.g. "... durationMs=12
         * error=IllegalStateException:x" after a failure, and nothing after success.
         */
        public String summary() {
            return "status=" + status
                    + " scanned=" + scanned
                    + " pending=" + pending
                    + " preCurrentSkipped=" + preCurrentSkipped
                    + " candidates=" + candidates
                    + " episodes=" + episodes
                    + " archived=" + archived
                    + " failed=" + failed
                    + " lmkReportSupported=" + lmkReportSupported
                    + " durationMs=" + durationMs
                    + (error.isEmpty() ? "" : " error=" + error);
        }
    }

    /**
     * Drops null records and records that are neither low-memory nor SIGKILL, sorts the rest and
     * cuts them into episodes using CLUSTER_GAP_MS and EPISODE_WINDOW_MS.
     */
    static List<ExitEpisode> buildEpisodes(List<ExitRecord> inputRecords,
                                           String physicalPackage) {
        if (inputRecords == null || inputRecords.isEmpty()) {
            return Collections.emptyList();
        }
        List<ExitRecord> records = new ArrayList<>();
        for (ExitRecord record : inputRecords) {
            if (record != null && record.isLowMemoryKill()) {
                records.add(record);
            }
        }
        Collections.sort(records, Comparator.comparingLong(ExitLedgerClassifier::timestampOf)
                .thenComparingInt(ExitLedgerClassifier::pidOf)
                .thenComparing(ExitLedgerClassifier::processNameOf));
        // Checked after sorting, which is harmless on an empty list; the loop below relies on at
        // least one record.
        if (records.isEmpty()) return Collections.emptyList();

        ArrayList<ExitEpisode> episodes = new ArrayList<>();
        ArrayList<ExitRecord> current = new ArrayList<>();
        // Sentinels that are never read, because both are used only while current is non-empty and
        // are set by the first record.
        long previousTimestamp = Long.MIN_VALUE;
        long currentStart = Long.MIN_VALUE;
        // An episode ends at a gap from the previous exit or when it grows too wide.
        for (ExitRecord record : records) {
            if (!current.isEmpty()) {
                boolean tooFarFromPrevious = record.timestampMs - previousTimestamp
                        > CLUSTER_GAP_MS;
                boolean tooWide = record.timestampMs - currentStart
                        > EPISODE_WINDOW_MS;
                // The open cluster is closed before the current record is added, so the record
                // that breaks a limit opens the next episode.
                if (tooFarFromPrevious || tooWide) {
                    addEpisode(episodes, current, physicalPackage);
                    current = new ArrayList<>();
                }
            }
            // Marks the first exit of each new cluster as the reference point for
            // EPISODE_WINDOW_MS.
            if (current.isEmpty()) currentStart = record.timestampMs;
            current.add(record);
            previousTimestamp = record.timestampMs;
        }
        // Flushes the last open cluster, which is non-empty because at least one record passed the
        // filter.
        addEpisode(episodes, current, physicalPackage);
        return episodes;
    }

    private static void addEpisode(List<ExitEpisode> episodes,
                                   List<ExitRecord> records,
                                   String physicalPackage) {
        ExitEpisode episode = ExitEpisode.build(records, physicalPackage);
        // Clusters with no REASON_LOW_MEMORY exit, such as SIGKILL-only ones, are dropped here and
        // never archived.
        if (episode != null && episode.lowMemoryCount > 0) episodes.add(episode);
    }

    /**
     * Steps in order: normalize the records, build episodes, archive each matching episode, then
     * persist status. A null context returns at once without writing any status.
     */
    static ClassificationResult classifyExitLedger(Context context,
                                                   List<ExitInfoRecord> records,
                                                   Collection<String> pendingPackages,
                                                   PackageInfo info,
                                                   boolean lmkReportSupported) {
        if (context == null) {
            return ClassificationResult.withError("missing_context");
        }
        Context app = getAppContext(context);
        long start = SystemClock.elapsedRealtime();
        SharedPreferences preferences = app.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        ClassificationResult result = new ClassificationResult();
        try {
            // Checked inside the try block, so a missing PackageInfo is persisted as FAILED with
            // the error "IllegalArgumentException:missing_host_info".
            if (info == null) throw new IllegalArgumentException("missing_host_info");
            result.lmkReportSupported = lmkReportSupported;
            // Copying into a HashSet collapses duplicates, so pending counts distinct names; for
            // example, two entries of the same name give pending 1.
            Set<String> pending = pendingPackages != null
                    ? new HashSet<>(pendingPackages)
                    : Collections.emptySet();
            result.pending = pending.size();
            ArrayList<ExitRecord> normalized = new ArrayList<>();
            if (records != null) {
                for (ExitInfoRecord record : records) {
                    if (record == null) continue;
                    // scanned counts every non-null record, including the ones skipped just below.
                    result.scanned++;
                    if ("PRE_CURRENT_INSTALL_OR_UPDATE".equals(
                            record.binaryAttribution)) {
                        result.preCurrentSkipped++;
                        continue;
                    }
                    normalized.add(ExitRecord.fromRecord(record));
                }
            }
            List<ExitEpisode> episodes = buildEpisodes(normalized,
                    app.getPackageName());
            // Counted over all normalized records, so this includes SIGKILL-only exits and exits
            // in episodes that were dropped or matched no pending package.
            result.candidates = countCandidates(normalized);
            boolean durableWriteComplete = true;
            for (ExitEpisode episode : episodes) {
                // Episodes that touch no pending package are neither counted in result.episodes
                // nor archived.
                if (!episode.matchesPackages(pending)) continue;
                result.episodes++;
                StartupDiagnostics.LaunchEvent recentLaunch =
                        StartupDiagnostics.findLaunchEvent(app,
                                episode.lastTimestampMs, LEDGER_LOOKUP_WINDOW_MS);
                // A launch recorded before the last host update is not attributed.
                if (recentLaunch != null
                        && recentLaunch.timestampMs < info.lastUpdateTime) {
                    recentLaunch = null;
                }
                // One archive attempt per matching episode. A failed write is counted and the loop
                // goes on to the next episode.
                boolean saved = StartupDiagnostics.archiveProcessExit(app,
                        episode.toJson(app, info, recentLaunch,
                                result.lmkReportSupported));
                if (saved) result.archived++;
                else {
                    result.failed++;
                    durableWriteComplete = false;
                }
            }
            // OK also covers runs with zero matching episodes; a single failed archive makes the
            // whole run DEGRADED.
            result.status = durableWriteComplete ? "OK" : "DEGRADED";
            persistStatus(preferences, result, start);
            Log.i(TAG, "ledger classification completed " + result.summary());
            return result;
        } catch (Throwable failure) {
            result.status = "FAILED";
            result.error = sanitizeText(failure.getClass().getSimpleName() + ":"
                    + orEmpty(failure.getMessage()), 256);
            persistStatus(preferences, result, start);
            Log.w(TAG, "Unable to classify exit ledger", failure);
            return result;
        }
    }

    /**
     * A device that never ran the classifier reports NOT_RUN, lastCollectAtMs 0 and durationMs -1,
     * followed by an empty summary.
     */
    public static String getClassifierStatus(Context context) {
        if (context == null) return "classifier=UNAVAILABLE reason=missing_context";
        try {
            SharedPreferences preferences = getAppContext(context)
                    .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            return "classifier=" + preferences.getString(PREF_LAST_STATUS, "NOT_RUN")
                    + " source=diagnostics_v2_exit_ledger"
                    + " lastCollectAtMs="
                    + preferences.getLong(PREF_LAST_COLLECT_AT_MS, 0L)
                    + " durationMs="
                    + preferences.getLong(PREF_LAST_DURATION_MS, -1L)
                    + " " + preferences.getString(PREF_LAST_SUMMARY, "");
        } catch (Throwable failure) {
            return "classifier=DEGRADED error=" + failure.getClass().getSimpleName();
        }
    }

    /**
     * Applies the same null and isLowMemoryKill filter as buildEpisodes, but without any
     * clustering or package matching.
     */
    private static int countCandidates(List<ExitRecord> records) {
        int count = 0;
        if (records == null) return count;
        for (ExitRecord record : records) {
            if (record != null && record.isLowMemoryKill()) count++;
        }
        return count;
    }

    /**
     * The hash input is the package followed by one "|timestamp:pid:uid:reason:status:processName"
     * segment per record, e.g. "pkg|1000:42:10001:3:0:proc", so the same records and package
     * always give the same id.
     */
    private static String computeFingerprint(List<ExitRecord> records,
                                             String physicalPackage) {
        StringBuilder input = new StringBuilder(orEmpty(physicalPackage));
        for (ExitRecord record : records) {
            input.append('|')
                    .append(record.timestampMs).append(':')
                    .append(record.pid).append(':')
                    .append(record.uid).append(':')
                    .append(record.reason).append(':')
                    .append(record.status).append(':')
                    .append(record.processName);
        }
        byte[] bytes = input.toString().getBytes(StandardCharsets.UTF_8);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
            // Keeps the first 12 digest bytes as 24 hex characters; the fallback below yields 16
            // hex characters, so the id length shows which path produced it.
            StringBuilder output = new StringBuilder(24);
            for (int i = 0; i < 12; i++) {
                output.append(String.format(Locale.US, "%02x",
                        digest[i] & 0xFF));
            }
            return output.toString();
        } catch (Throwable failure) {
            // FNV-1a 64-bit fallback when SHA-256 is unavailable.
            long hash = 0xcbf29ce484222325L;
            for (byte value : bytes) {
                hash ^= value & 0xFFL;
                hash *= 0x100000001b3L;
            }
            return String.format(Locale.US, "%016x", hash);
        }
    }

    private static long timestampOf(ExitRecord record) {
        return record.timestampMs;
    }

    private static int pidOf(ExitRecord record) {
        return record.pid;
    }

    private static String processNameOf(ExitRecord record) {
        return record.processName;
    }

    private static String orEmpty(String value) {
        return value != null ? value : "";
    }

    /**
     * Replaces newline, carriage return and tab with spaces, then truncates by UTF-16 units;
     * "a\nbc" with limit 2 becomes "a ".
     */
    private static String sanitizeText(String value, int limit) {
        String normalized = orEmpty(value)
                .replace('\n', ' ')
                .replace('\r', ' ')
                .replace('\t', ' ');
        return normalized.length() > limit ? normalized.substring(0, limit)
                : normalized;
    }

    /**
     * Only 9 and 6 have names; any other value, e.g. 15, becomes "SIGNAL_15".
     */
    private static String signalName(int signal) {
        if (signal == 9) return "SIGKILL";
        if (signal == 6) return "SIGABRT";
        return "SIGNAL_" + signal;
    }

    /**
     * Falls back to the given context when getApplicationContext returns null.
     */
    private static Context getAppContext(Context context) {
        Context application = context != null ? context.getApplicationContext() : null;
        return application != null ? application : context;
    }

    /**
     * durationMs is set before summary() is built, so the stored summary includes it. commit
     * writes synchronously and its false result is only logged.
     */
    private static void persistStatus(SharedPreferences preferences,
                                      ClassificationResult result,
                                      long startElapsedMs) {
        if (preferences == null || result == null) return;
        long duration = Math.max(0L, SystemClock.elapsedRealtime() - startElapsedMs);
        result.durationMs = duration;
        if (!preferences.edit()
                .putLong(PREF_LAST_COLLECT_AT_MS, System.currentTimeMillis())
                .putString(PREF_LAST_STATUS, result.status)
                .putString(PREF_LAST_SUMMARY, result.summary())
                .putLong(PREF_LAST_DURATION_MS, duration)
                .commit()) {
            Log.w(TAG, "Unable to persist classifier status");
        }
    }
}
