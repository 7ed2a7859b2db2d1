/*
 * Builds one SessionSnapshot of on-device diagnostics by reading JSON files, JSON Lines files and
 * session directories. These live under the app's files and no-backup directories and in the
 * configured crash and anomaly spool directories. loadDiagnostics drives every read in a fixed
 * order and passes a single ScanStats to all helpers. The helpers record examined, accepted,
 * corrupt and limit-dropped inputs in it instead of throwing. Files are visited newest-modified
 * first, so each cap keeps the most recent evidence. Crash and anomaly ids are deduplicated
 * through sets that the archive pass fills before the spool passes run.
 */
package com.multi.appspace.app.product;

import android.content.Context;

import com.multi.appspace.runtime.client.diagnostics.RuntimeAnomalyStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only directory locations; all results and counters are created per loadDiagnostics call,
 * so one loader can be reused.
 */
final class DiagnosticsSnapshotLoader {

    /**
     * Byte caps per JSON file (512 KiB), per JSONL file (2 MiB) and per JSONL line (96 KiB); a
     * file or line over its cap counts as corrupt, not as dropped by limit.
     */
    private static final int maxJsonBytes = 512 * 1024;
    private static final int maxJsonlBytes = 2 * 1024 * 1024;
    private static final int maxJsonlLineBytes = 96 * 1024;
    /**
     * Record caps per source; reaching one ends that scan early and is recorded in
     * recordsDroppedByLimit.
     */
    private static final int maxLaunchEvents = 80;
    private static final int maxProcessExits = 24;
    private static final int maxCrashReports = 64;
    private static final int maxNativeCrashes = 32;
    private static final int maxAnomalies = 96;
    private static final int maxProcessIdentities = 2048;
    private static final int maxMemoryRecords = 4096;
    private static final int maxUsageContexts = 8;
    /**
     * Session limits: at most 16 directories, a 64 KiB manifest, and a 2 MiB events file with 16
     * KiB lines and 512 events, all drawn from one 8 MiB total per load.
     */
    private static final int maxSessions = 16;
    private static final int maxSessionManifestBytes = 64 * 1024;
    private static final int maxEventFileBytes = 2 * 1024 * 1024;
    private static final int maxEventLineBytes = 16 * 1024;
    private static final int maxSessionEvents = 512;
    private static final long maxSessionsTotalBytes = 8L * 1024L * 1024L;

    private final File filesDir;
    /**
     * Holds the runtime anomaly archive and the fallback server crash spool.
     */
    private final File noBackupDir;
    /**
     * Scanned in list order after the archived reports, so earlier directories win when the shared
     * id set rejects duplicates.
     */
    private final List<File> crashSpoolDirs;
    private final List<File> anomalySpoolDirs;

    /**
     * Derives every location from the context, preferring the application context when one exists.
     */
    DiagnosticsSnapshotLoader(Context context) {
        Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext()
                : context;
        filesDir = appContext.getFilesDir();
        noBackupDir = appContext.getNoBackupFilesDir();
        // The list from createServerSpoolDirs is mutable, which the guest loop relies on to append
        // two directories per guest package: a files-based spool and a cache-based fallback, both
        // under the user 0 data path for that package.
        crashSpoolDirs = createServerSpoolDirs(filesDir, noBackupDir);
        for (String guestPackageName : GuestPackageNames.guestPackageNames) {
            File guestDataDir = UserDataPaths.userDataFile(
                    new File(appContext.getApplicationInfo().dataDir),
                    0,
                    guestPackageName
            );
            crashSpoolDirs.add(new File(new File(guestDataDir, "files"), "guest_java_crash_spool"));
            crashSpoolDirs.add(new File(
                    new File(guestDataDir, "cache"),
                    "guest_java_crash_spool_fallback"
            ));
        }
        // Wrapped in a new ArrayList so this loader owns its own list.
        anomalySpoolDirs = new ArrayList<>(RuntimeAnomalyStore.listSpoolDirs(appContext));
    }

    /**
     * Takes every location directly; the spool lists are copied and null becomes an empty list, so
     * passing null disables that spool scan.
     */
    DiagnosticsSnapshotLoader(
            File filesDir,
            File noBackupFilesDir,
            List<File> crashSpoolDirs,
            List<File> anomalySpoolDirs
    ) {
        this.filesDir = filesDir;
        this.noBackupDir = noBackupFilesDir;
        this.crashSpoolDirs = crashSpoolDirs != null
                ? new ArrayList<>(crashSpoolDirs)
                : new ArrayList<>();
        this.anomalySpoolDirs = anomalySpoolDirs != null
                ? new ArrayList<>(anomalySpoolDirs)
                : new ArrayList<>();
    }

    /**
     * Each reader turns unreadable input into counters in stats and into empty or shorter results,
     * so later sources are still read after an earlier one fails.
     */
    SessionSnapshot loadDiagnostics() {
        long loadedAtMs = System.currentTimeMillis();
        SessionSnapshot.ScanStats stats = new SessionSnapshot.ScanStats();
        List<ExitInfoRecord> processExitRecords;
        // Any failure from the ledger, including one from its constructor, yields no exit records
        // and one corrupt-file count.
        try {
            processExitRecords = new ProcessExitLedger(filesDir).listAllRecords();
        } catch (Throwable throwable) {
            processExitRecords = Collections.emptyList();
            stats.corruptFiles++;
        }

        File startupDir = new File(filesDir, "startup_diagnostics");
        List<JSONObject> launchEvents = collectJsonRecords(
                startupDir,
                "launch_event_",
                ".json",
                maxLaunchEvents,
                false,
                stats,
                null
        );
        List<JSONObject> startupExitRecords = collectJsonRecords(
                startupDir,
                "process_exit_",
                ".json",
                maxProcessExits,
                false,
                stats,
                null
        );
        // Shared with the spool loop below: ids from recovered reports are added first, so a spool
        // file carrying an already seen crashId is skipped.
        Set<String> crashIds = new HashSet<>();
        List<JSONObject> crashReports = collectReportsDeduped(
                startupDir,
                "recovered_crash_",
                ".json",
                maxCrashReports,
                "crashId",
                crashIds,
                stats
        );
        // Each spool directory gets only the room left under maxCrashReports; e.g. with 60
        // recovered reports the next directory may add at most 4, and a full list stops the loop
        // with one limit count.
        for (File crashDir : crashSpoolDirs) {
            if (crashReports.size() >= maxCrashReports) {
                stats.recordsDroppedByLimit++;
                break;
            }
            crashReports.addAll(collectJsonRecords(
                    crashDir,
                    "",
                    ".pending",
                    maxCrashReports - crashReports.size(),
                    true,
                    stats,
                    new RecordKeyFilter("crashId", crashIds)
            ));
        }
        // Sorting after the merge interleaves archived and spooled reports by timestampMs; a
        // missing timestamp reads as 0 and sorts last.
        sortByFieldDesc(crashReports, "timestampMs");
        // A fresh id set deduplicates native crashes only within this archive.
        List<JSONObject> nativeCrashReports = collectJsonRecords(
                new File(filesDir, "space_native_crash_archive"),
                "",
                ".json",
                maxNativeCrashes,
                true,
                stats,
                new RecordKeyFilter("crashId", new HashSet<>())
        );
        // Ordered by the nanosecond realtime field rather than timestampMs.
        sortByRealtimeDesc(nativeCrashReports);
        Set<String> anomalyIds = new HashSet<>();
        // Same archive-then-spool deduplication as for crashes, keyed on anomalyId and limited to
        // maxAnomalies.
        List<JSONObject> anomalyReports = collectReportsDeduped(
                new File(noBackupDir, "runtime_anomaly_archive"),
                "",
                ".json",
                maxAnomalies,
                "anomalyId",
                anomalyIds,
                stats
        );
        for (File anomalyDir : anomalySpoolDirs) {
            if (anomalyReports.size() >= maxAnomalies) {
                stats.recordsDroppedByLimit++;
                break;
            }
            anomalyReports.addAll(collectJsonRecords(
                    anomalyDir,
                    "",
                    ".pending",
                    maxAnomalies - anomalyReports.size(),
                    true,
                    stats,
                    new RecordKeyFilter("anomalyId", anomalyIds)
            ));
        }
        sortByFieldDesc(anomalyReports, "timestampMs");

        File diagnosticsDir = new File(filesDir, "diagnostics_v2");
        List<JSONObject> processIdentities = collectJsonlRecords(
                new File(diagnosticsDir, "process_identity"),
                "process_identity_",
                maxProcessIdentities,
                Collections.singleton("process_identity"),
                stats
        );
        // One pass over the .jsonl files directly in diagnosticsDir gathers all three memory kinds
        // under a single 4096 cap; the loop below splits them by recordType, and lines of other
        // types were already discarded.
        List<JSONObject> diagnosticMemoryRecords = collectJsonlRecords(
                diagnosticsDir,
                "",
                maxMemoryRecords,
                new HashSet<>(Arrays.asList(
                        "system_memory",
                        "process_memory",
                        "trim_memory"
                )),
                stats
        );
        List<JSONObject> systemMemoryRecords = new ArrayList<>();
        List<JSONObject> processMemoryRecords = new ArrayList<>();
        List<JSONObject> trimMemoryRecords = new ArrayList<>();
        for (JSONObject record : diagnosticMemoryRecords) {
            String recordType = record.optString("recordType", "");
            if ("system_memory".equals(recordType)) {
                systemMemoryRecords.add(record);
            } else if ("process_memory".equals(recordType)) {
                processMemoryRecords.add(record);
            } else if ("trim_memory".equals(recordType)) {
                trimMemoryRecords.add(record);
            }
        }
        sortByFieldDesc(processIdentities, "wallTimeMs");
        sortByFieldDesc(systemMemoryRecords, "wallTimeMs");
        // Process memory records are ordered by collectorWallTimeMs; the other kinds use
        // wallTimeMs.
        sortByFieldDesc(processMemoryRecords, "collectorWallTimeMs");
        sortByFieldDesc(trimMemoryRecords, "wallTimeMs");

        List<JSONObject> usageContexts = collectJsonRecords(
                new File(diagnosticsDir, "usage_context"),
                "usage_",
                ".json",
                maxUsageContexts,
                false,
                stats,
                null
        );
        sortByFieldDesc(usageContexts, "capturedAtMs");
        List<DiagnosticSession> sessions = readSessions(
                new File(diagnosticsDir, "sessions"),
                stats
        );
        // A missing capabilities file gives an empty object without touching any counter.
        JSONObject capabilities = readCapabilityRecord(
                new File(new File(diagnosticsDir, "state"), "capabilities.json"),
                stats
        );

        return new SessionSnapshot(
                loadedAtMs,
                processExitRecords,
                launchEvents,
                startupExitRecords,
                crashReports,
                nativeCrashReports,
                anomalyReports,
                processIdentities,
                systemMemoryRecords,
                processMemoryRecords,
                trimMemoryRecords,
                usageContexts,
                sessions,
                capabilities,
                stats
        );
    }

    /**
     * Parses whole-file JSON objects from directory, newest-modified first, up to maxRecords. A
     * file that is empty, over the limit or not a JSON object counts as corrupt. A file refused by
     * keyFilter counts as examined but neither accepted nor corrupt. keyFilter may be null to
     * accept every parsed file.
     */
    private List<JSONObject> collectJsonRecords(
            File directory,
            String prefix,
            String suffix,
            int maxRecords,
            boolean allowLargerPendingRecords,
            SessionSnapshot.ScanStats stats,
            RecordKeyFilter keyFilter
    ) {
        List<JSONObject> records = new ArrayList<>();
        for (File file : listPendingFiles(directory, prefix, suffix)) {
            // Checked before reading, so one limit count is added only when at least one more
            // matching file exists.
            if (records.size() >= maxRecords) {
                stats.recordsDroppedByLimit++;
                break;
            }
            stats.filesExamined++;
            try {
                int limit = allowLargerPendingRecords
                        ? Math.max(maxJsonBytes, Math.max(262144, 65536))
                        : maxJsonBytes;
                JSONObject record = readJsonObject(file, limit);
                if (keyFilter != null && !keyFilter.accept(record)) {
                    continue;
                }
                records.add(record);
                stats.filesAccepted++;
            } catch (Throwable throwable) {
                stats.corruptFiles++;
            }
        }
        return records;
    }

    /**
     * Reads JSON Lines files newest first and keeps objects whose recordType is in
     * allowedRecordTypes, stopping at maxRecords across all files. A file counts as accepted once
     * read, even when some of its lines are bad; those lines go to corruptLines.
     */
    private List<JSONObject> collectJsonlRecords(
            File directory,
            String prefix,
            int maxRecords,
            Set<String> allowedRecordTypes,
            SessionSnapshot.ScanStats stats
    ) {
        List<JSONObject> records = new ArrayList<>();
        for (File file : listPendingFiles(directory, prefix, ".jsonl")) {
            if (records.size() >= maxRecords) {
                stats.recordsDroppedByLimit++;
                break;
            }
            stats.filesExamined++;
            byte[] bytes;
            try {
                bytes = readFileBytes(file, maxJsonlBytes);
            } catch (Throwable throwable) {
                stats.corruptFiles++;
                continue;
            }
            boolean endsWithNewline = bytes.length > 0 && bytes[bytes.length - 1] == '\n';
            String[] lines = new String(bytes, StandardCharsets.UTF_8).split("\n", -1);
            // The last split element is either empty or an unterminated tail.
            int loadableLineCount = lines.length - 1;
            // A file ending in a newline yields an empty last element; otherwise the last element
            // is an unterminated tail that is counted here and never parsed. E.g. "{..}\n{.."
            // loads one line and adds one truncated tail.
            if (!endsWithNewline && lines.length > 0 && !lines[lines.length - 1].isEmpty()) {
                stats.truncatedTails++;
            }
            for (int i = 0; i < loadableLineCount; i++) {
                if (records.size() >= maxRecords) {
                    stats.recordsDroppedByLimit++;
                    break;
                }
                // The line cap is measured in UTF-8 bytes, not chars; blank lines are skipped
                // without being counted.
                byte[] lineBytes = lines[i].getBytes(StandardCharsets.UTF_8);
                if (lineBytes.length == 0) {
                    continue;
                }
                try {
                    if (lineBytes.length > maxJsonlLineBytes) {
                        throw new IllegalArgumentException("JSONL line is too large.");
                    }
                    JSONObject record = new JSONObject(lines[i]);
                    // Objects with another or missing recordType are dropped silently rather than
                    // counted as corrupt.
                    if (allowedRecordTypes.contains(record.optString("recordType", ""))) {
                        records.add(record);
                    }
                } catch (Throwable throwable) {
                    stats.corruptLines++;
                }
            }
            stats.filesAccepted++;
        }
        return records;
    }

    /**
     * Reads one session directory into a DiagnosticSession, or returns null when its manifest is
     * missing, unreadable, invalid or over budget. manifest.json wins over manifest.open.json,
     * which is used only when no sealed manifest exists. Every byte read is charged to the shared
     * budget.
     */
    private DiagnosticSession readSession(
            File directory,
            ReadBudget budget,
            SessionSnapshot.ScanStats stats
    ) {
        File openManifest = new File(directory, "manifest.open.json");
        File sealedManifest = new File(directory, "manifest.json");
        boolean sealed = sealedManifest.isFile();
        // Both manifests present means the open one is outdated; it is counted and ignored.
        if (sealed && openManifest.isFile()) {
            stats.staleOpenManifestsIgnored++;
        }
        File manifestFile = sealed ? sealedManifest : openManifest;
        // The canonical-parent check rejects a manifest reached through a symlink to another
        // directory.
        if (!manifestFile.isFile() || !isDirectChildFile(directory, manifestFile)) {
            stats.corruptFiles++;
            stats.sessionEvidencePartial = true;
            return null;
        }
        stats.filesExamined++;
        final JSONObject manifest;
        try {
            byte[] bytes = readBudgetedBytes(manifestFile, maxSessionManifestBytes, budget);
            manifest = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            // Validation ties the manifest to its directory, because its sessionId must equal the
            // directory name.
            if (!isValidSessionManifest(
                    manifest,
                    directory.getName(),
                    sealed
            )) {
                throw new IllegalArgumentException("invalid session manifest");
            }
            stats.filesAccepted++;
            stats.sessionManifestsAccepted++;
        } catch (ReadLimitException throwable) {
            stats.recordsDroppedByLimit++;
            stats.sessionEvidencePartial = true;
            return null;
        } catch (Throwable throwable) {
            stats.corruptFiles++;
            stats.sessionEvidencePartial = true;
            return null;
        }
        File eventsFile = new File(directory, "events.jsonl");
        List<JSONObject> events = new ArrayList<>();
        boolean eventsFilePresent = eventsFile.isFile();
        boolean completeEvidence;
        // Without an events file the evidence is complete only when the manifest claims no events,
        // i.e. lastSequence is 0 or missing.
        if (!eventsFilePresent) {
            completeEvidence = manifest.optLong("lastSequence", 0L) <= 0L;
        } else {
            stats.filesExamined++;
            try {
                if (!isDirectChildFile(directory, eventsFile)) {
                    throw new IllegalArgumentException("session events is not a direct file");
                }
                byte[] bytes = readBudgetedBytes(eventsFile, maxEventFileBytes, budget);
                completeEvidence = parseSessionEvents(bytes, manifest, events, stats);
                stats.filesAccepted++;
                stats.sessionEventFilesAccepted++;
                // The last accepted event, after sorting by sequence, must carry the manifest's
                // lastSequence; e.g. lastSequence 12 with events ending at 10 marks the session
                // partial, and a lastSequence of 0 skips the check.
                long expectedLastSequence = manifest.optLong("lastSequence", 0L);
                long actualLastSequence = events.isEmpty()
                        ? 0L
                        : events.get(events.size() - 1).optLong("sequence", 0L);
                if (expectedLastSequence > 0L && expectedLastSequence != actualLastSequence) {
                    stats.sessionEvidencePartial = true;
                    completeEvidence = false;
                }
            } catch (ReadLimitException throwable) {
                completeEvidence = false;
                stats.recordsDroppedByLimit++;
            } catch (Throwable throwable) {
                completeEvidence = false;
                stats.corruptFiles++;
            }
        }
        // The catch paths above only clear completeEvidence, so this sets the snapshot-wide
        // partial flag for them as well.
        if (!completeEvidence) {
            stats.sessionEvidencePartial = true;
        }
        return new DiagnosticSession(
                manifest,
                events,
                sealed,
                eventsFilePresent,
                completeEvidence
        );
    }

    /**
     * Picks subdirectories that pass isSessionDirectory and orders them by modification time,
     * newest first. It reads at most 16 of them through one shared byte budget. Directories beyond
     * that cap, or left unread once the budget is spent, each add one to recordsDroppedByLimit and
     * mark the evidence partial. Sessions that fail to load are left out of the result.
     */
    private List<DiagnosticSession> readSessions(
            File sessionsDir,
            SessionSnapshot.ScanStats stats
    ) {
        File[] items;
        try {
            items = sessionsDir != null
                    ? sessionsDir.listFiles(item -> isSessionDirectory(sessionsDir, item))
                    : null;
        } catch (Throwable throwable) {
            items = null;
        }
        if (items == null || items.length == 0) {
            return Collections.emptyList();
        }
        List<File> directories = new ArrayList<>(Arrays.asList(items));
        directories.sort(DiagnosticsSnapshotLoader::compareSessionDirsNewestFirst);
        // E.g. 20 candidates keep the 16 newest and add 4 to recordsDroppedByLimit.
        int candidateCount = Math.min(maxSessions, directories.size());
        if (directories.size() > candidateCount) {
            stats.recordsDroppedByLimit += directories.size() - candidateCount;
            stats.sessionEvidencePartial = true;
        }
        List<DiagnosticSession> sessions = new ArrayList<>();
        ReadBudget budget = new ReadBudget(maxSessionsTotalBytes);
        for (int i = 0; i < candidateCount; i++) {
            File directory = directories.get(i);
            stats.sessionDirectoriesExamined++;
            DiagnosticSession session = readSession(directory, budget, stats);
            if (session != null) {
                sessions.add(session);
            }
            // Checked after each read, so a session that spends the last bytes is still kept and
            // only the remaining candidates count; e.g. running out at i = 5 of 16 adds 10.
            if (budget.remainingBytes <= 0L && i + 1 < candidateCount) {
                stats.recordsDroppedByLimit += candidateCount - i - 1;
                stats.sessionEvidencePartial = true;
                break;
            }
        }
        // The returned order is by lastActivityTime, newest first, with ties broken by sessionId.
        // This differs from the directory modification order used to pick candidates.
        sessions.sort(Comparator.comparingLong((DiagnosticSession session) -> session.lastActivityTime(0L))
                .reversed()
                .thenComparing(session -> session.sessionId));
        stats.sessionsReadable = !sessions.isEmpty();
        // Includes bytes of manifests and event files that were read and then rejected as invalid,
        // since charging happens before validation.
        stats.sessionBytesRead = budget.bytesRead;
        return sessions;
    }

    /**
     * Reads wrapper files holding a report under a "report" key, unwraps them and deduplicates by
     * idKey through seenIds, which the caller reuses for spool files. Up to twice maxReports files
     * are read, so that duplicates and wrappers without a report can be skipped while still
     * filling maxReports. Reports with an empty or missing id are never treated as duplicates.
     */
    private List<JSONObject> collectReportsDeduped(
            File directory,
            String prefix,
            String suffix,
            int maxReports,
            String idKey,
            Set<String> seenIds,
            SessionSnapshot.ScanStats stats
    ) {
        List<JSONObject> records = collectJsonRecords(
                directory,
                prefix,
                suffix,
                maxReports * 2,
                false,
                stats,
                null
        );
        List<JSONObject> reports = new ArrayList<>();
        for (JSONObject record : records) {
            JSONObject report = record.optJSONObject("report");
            if (report == null) {
                continue;
            }
            String reportId = report.optString(idKey, "");
            if (!reportId.isEmpty() && !seenIds.add(reportId)) {
                continue;
            }
            reports.add(report);
            if (reports.size() < maxReports) {
                continue;
            }
            // One limit count is added only when unread wrappers remain after the one that filled
            // the list; e.g. reaching 64 reports at the 70th of 100 wrappers adds one.
            if (records.size() > records.indexOf(record) + 1) {
                stats.recordsDroppedByLimit++;
            }
            break;
        }
        return reports;
    }

    /**
     * Returns the capabilities object only when its recordType is "diagnostics_capabilities"; any
     * read, parse or type failure gives an empty object and one corrupt count.
     */
    private JSONObject readCapabilityRecord(
            File file,
            SessionSnapshot.ScanStats stats
    ) {
        if (file == null || !file.isFile()) {
            return new JSONObject();
        }
        stats.filesExamined++;
        try {
            JSONObject record = readJsonObject(file, maxJsonBytes);
            if (!"diagnostics_capabilities".equals(record.optString("recordType", ""))) {
                throw new IllegalArgumentException("capability type mismatch");
            }
            stats.filesAccepted++;
            stats.capabilitiesReadable = true;
            return record;
        } catch (Throwable throwable) {
            stats.corruptFiles++;
            return new JSONObject();
        }
    }

    /**
     * Appends valid events from a session's JSON Lines bytes to events and returns whether the
     * file was fully usable: newline-terminated, within 512 events and with no rejected line. Each
     * event must match the manifest's sessionId and bootSessionId, use schema 2 and a known state,
     * and carry a positive, strictly rising sequence.
     */
    private boolean parseSessionEvents(
            byte[] bytes,
            JSONObject manifest,
            List<JSONObject> events,
            SessionSnapshot.ScanStats stats
    ) {
        if (bytes == null || bytes.length == 0) {
            return true;
        }
        // A missing final newline makes the result incomplete even though every earlier line may
        // still load.
        boolean complete = bytes[bytes.length - 1] == '\n';
        String[] lines = new String(bytes, StandardCharsets.UTF_8).split("\n", -1);
        // The last split element is either empty or an unterminated tail.
        int count = lines.length - 1;
        if (!complete && !lines[lines.length - 1].isEmpty()) {
            stats.truncatedTails++;
            stats.sessionEvidencePartial = true;
        }
        String sessionId = manifest.optString("sessionId", "");
        String bootSessionId = manifest.optString("bootSessionId", "");
        // Only accepted events advance previousSequence, so a rejected line does not change what
        // later lines are compared against; e.g. sequences 1, 3, 2, 4 keep 1, 3 and 4.
        long previousSequence = 0L;
        for (int i = 0; i < count; i++) {
            if (events.size() >= maxSessionEvents) {
                stats.recordsDroppedByLimit++;
                stats.sessionEvidencePartial = true;
                complete = false;
                break;
            }
            byte[] lineBytes = lines[i].getBytes(StandardCharsets.UTF_8);
            if (lineBytes.length == 0) {
                continue;
            }
            try {
                if (lineBytes.length > maxEventLineBytes) {
                    throw new IllegalArgumentException("session event line is too large");
                }
                JSONObject event = new JSONObject(lines[i]);
                // physicalPid may be absent or -1 and still pass; wallTimeMs must be positive and
                // elapsedRealtimeMs non-negative.
                if (event.optInt("schemaVersion", -1) != 2
                        || !"diagnostic_session_event".equals(event.optString("recordType", ""))
                        || !sessionId.equals(event.optString("sessionId", ""))
                        || !bootSessionId.equals(event.optString("bootSessionId", ""))
                        || event.optString("eventType", "").isEmpty()
                        || event.optLong("wallTimeMs", 0L) <= 0L
                        || event.optLong("elapsedRealtimeMs", -1L) < 0L
                        || event.optLong("sequence", 0L) <= 0L
                        || event.optInt("physicalPid", -1) < -1
                        || !DiagnosticSession.isKnownState(event.optString("state", ""))) {
                    throw new IllegalArgumentException("invalid session event");
                }
                String eventProcessInstanceId = event.optString("processInstanceId", "");
                // processInstanceId is optional, but when present it must pass
                // DiagnosticSession.isHexId with length argument 24.
                if (!eventProcessInstanceId.isEmpty()
                        && !DiagnosticSession.isHexId(eventProcessInstanceId, 24)) {
                    throw new IllegalArgumentException("invalid session event process identity");
                }
                long sequence = event.optLong("sequence", 0L);
                if (sequence <= previousSequence) {
                    throw new IllegalArgumentException("non-monotonic session event sequence");
                }
                previousSequence = sequence;
                events.add(event);
                stats.sessionEventsAccepted++;
            } catch (Throwable throwable) {
                stats.corruptLines++;
                stats.sessionEvidencePartial = true;
                complete = false;
            }
        }
        // Orders events by sequence with eventType breaking ties, before the caller compares the
        // last event against lastSequence.
        events.sort(Comparator.comparingLong(DiagnosticsSnapshotLoader::sequenceOf)
                .thenComparing(DiagnosticsSnapshotLoader::eventTypeOf));
        return complete;
    }

    /**
     * Reads a file under both its own cap and the shared budget. An empty file or one over
     * fileLimit throws IllegalArgumentException, which callers count as corruption. Going over the
     * budget throws ReadLimitException, which callers count as a limit drop. Length is checked
     * before the read and the actual byte count after it, since the file can change in between,
     * and the budget is charged only on success.
     */
    private static byte[] readBudgetedBytes(
            File file,
            int fileLimit,
            ReadBudget budget
    ) throws Exception {
        long fileLength = file != null ? file.length() : 0L;
        if (fileLength <= 0L || fileLength > fileLimit) {
            throw new IllegalArgumentException("session read limit exceeded");
        }
        if (fileLength > budget.remainingBytes) {
            throw new ReadLimitException();
        }
        byte[] bytes = readFileBytes(file, fileLimit);
        if (bytes.length > budget.remainingBytes) {
            throw new ReadLimitException();
        }
        budget.remainingBytes -= bytes.length;
        budget.bytesRead += bytes.length;
        return bytes;
    }

    /**
     * Lists regular files matching prefix and suffix, newest-modified first; a null, missing or
     * unlistable directory gives an empty list.
     */
    private static List<File> listPendingFiles(File directory, String prefix, String suffix) {
        File[] children;
        try {
            children = directory != null
                    ? directory.listFiles(file -> matchesPendingFile(prefix, suffix, file))
                    : null;
        } catch (Throwable throwable) {
            children = null;
        }
        if (children == null || children.length == 0) {
            return Collections.emptyList();
        }
        List<File> files = new ArrayList<>(Arrays.asList(children));
        files.sort(DiagnosticsSnapshotLoader::compareFilesByModifiedDesc);
        return files;
    }

    /**
     * Compares canonical paths, so symlinks are resolved and a child that resolves outside parent
     * is refused; any I/O or security error yields false.
     */
    private static boolean isDirectChildDir(File parent, File child) {
        try {
            return child != null
                    && child.isDirectory()
                    && parent.getCanonicalFile().equals(child.getCanonicalFile().getParentFile());
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Same canonical-parent test as isDirectChildDir, applied to regular files.
     */
    private static boolean isDirectChildFile(File parent, File child) {
        try {
            return child != null
                    && child.isFile()
                    && parent.getCanonicalFile().equals(child.getCanonicalFile().getParentFile());
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static List<File> createServerSpoolDirs(File filesDir, File noBackupDir) {
        List<File> dirs = new ArrayList<>();
        dirs.add(new File(filesDir, "server_java_crash_spool"));
        dirs.add(new File(noBackupDir, "server_java_crash_spool_fallback"));
        return dirs;
    }

    private static void sortByRealtimeDesc(List<JSONObject> records) {
        records.sort(Comparator.comparingLong(
                DiagnosticsSnapshotLoader::realtimeTimestampMs
        ).reversed());
    }

    /**
     * List.sort is stable, so records with equal or missing values, read as 0, keep their
     * newest-modified-first file order.
     */
    private static void sortByFieldDesc(List<JSONObject> records, String field) {
        records.sort(Comparator.comparingLong(
                (JSONObject record) -> record.optLong(field, 0L)
        ).reversed());
    }

    /**
     * An empty prefix or suffix matches any name; names ending in .tmp are always excluded.
     */
    private static boolean matchesPendingFile(String prefix, String suffix, File file) {
        return file.isFile()
                && file.getName().startsWith(prefix)
                && file.getName().endsWith(suffix)
                && !file.getName().endsWith(".tmp");
    }

    /**
     * Newer modification time first; equal times fall back to descending name order, so the result
     * does not depend on listing order.
     */
    private static int compareFilesByModifiedDesc(File left, File right) {
        int modifiedCompare = Long.compare(right.lastModified(), left.lastModified());
        return modifiedCompare != 0
                ? modifiedCompare
                : right.getName().compareTo(left.getName());
    }

    /**
     * Converts the realtimeTimestampNs string to milliseconds, e.g. "2500000000" becomes 2500; a
     * null record, a missing field or an unparsable value gives 0.
     */
    static long realtimeTimestampMs(JSONObject record) {
        if (record == null) {
            return 0L;
        }
        try {
            return Long.parseUnsignedLong(record.optString("realtimeTimestampNs", "0")) / 1_000_000L;
        } catch (Throwable throwable) {
            return 0L;
        }
    }

    /**
     * Accepts a manifest only if every required field is present and in range and its sessionId
     * equals the directory name. Its state must be terminal exactly when it came from the sealed
     * file. A sealed manifest must also carry sealing times and an endReason. processInstanceIds
     * may be absent, but every entry present must pass isHexId with length 24.
     */
    private static boolean isValidSessionManifest(
            JSONObject record,
            String expectedSessionId,
            boolean sealed
    ) {
        return record != null
                && record.optInt("schemaVersion", -1) == 2
                && "diagnostic_session_manifest".equals(record.optString("recordType", ""))
                && expectedSessionId.equals(record.optString("sessionId", ""))
                && DiagnosticSession.isHexId(expectedSessionId, 32)
                && DiagnosticSession.isHexId(record.optString("bootSessionId", ""), 32)
                && DiagnosticSession.isKnownState(record.optString("state", ""))
                && !record.optString("guestPackageName", "").isEmpty()
                && record.optInt("guestUserId", -1) >= 0
                && record.optInt("writerPid", -1) > 0
                && record.optInt("revision", 0) > 0
                && record.optLong("startedWallTimeMs", 0L) > 0L
                && record.optLong("startedElapsedRealtimeMs", -1L) >= 0L
                && record.optLong("lastWallTimeMs", 0L) > 0L
                && record.optLong("lastElapsedRealtimeMs", -1L) >= 0L
                && record.optLong("lastSequence", -1L) >= 0L
                && record.optInt("clockDiscontinuities", -1) >= 0
                && sealed == DiagnosticSession.isTerminalState(record.optString("state", ""))
                && (!sealed || (record.optLong("sealedWallTimeMs", 0L) > 0L
                && record.optLong("sealedElapsedRealtimeMs", -1L) >= 0L
                && !record.optString("endReason", "").isEmpty()))
                && isOptionalHexIdArray(record.optJSONArray("processInstanceIds"));
    }

    /**
     * Null means the field is absent, which is allowed; an empty array also passes.
     */
    private static boolean isOptionalHexIdArray(JSONArray values) {
        if (values == null) {
            return true;
        }
        for (int index = 0; index < values.length(); index++) {
            if (!DiagnosticSession.isHexId(values.optString(index, ""), 24)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Accepts only directories whose name passes isHexId with length 32 and that canonically sit
     * directly under parent.
     */
    private static boolean isSessionDirectory(File parent, File child) {
        return child.isDirectory()
                && DiagnosticSession.isHexId(child.getName(), 32)
                && isDirectChildDir(parent, child);
    }

    /**
     * Same ordering as compareFilesByModifiedDesc, applied to session directories.
     */
    private static int compareSessionDirsNewestFirst(File left, File right) {
        int modifiedCompare = Long.compare(right.lastModified(), left.lastModified());
        return modifiedCompare != 0
                ? modifiedCompare
                : right.getName().compareTo(left.getName());
    }

    private static long sequenceOf(JSONObject event) {
        return event.optLong("sequence", 0L);
    }

    private static String eventTypeOf(JSONObject event) {
        return event.optString("eventType", "");
    }

    private static JSONObject readJsonObject(File file, int maxBytes) throws Exception {
        return new JSONObject(new String(readFileBytes(file, maxBytes), StandardCharsets.UTF_8));
    }

    /**
     * Rejects empty files and files whose reported length exceeds maxBytes, then counts bytes
     * while streaming, because the file may grow after length() was taken. The int cast stays in
     * range because fileLength is at most maxBytes.
     */
    private static byte[] readFileBytes(File file, int maxBytes) throws Exception {
        long fileLength = file != null ? file.length() : 0L;
        if (fileLength <= 0L || fileLength > maxBytes) {
            throw new IllegalArgumentException("invalid file length");
        }
        try (FileInputStream input = new FileInputStream(file);
             ByteArrayOutputStream output = new ByteArrayOutputStream((int) fileLength)) {
            byte[] buffer = new byte[8192];
            int total = 0;
            int read;
            while ((read = input.read(buffer)) != -1) {
                total += read;
                if (total > maxBytes) {
                    throw new IllegalArgumentException("file exceeds limit");
                }
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    /**
     * Accepts records whose key value is empty or not yet in seenKeys, and accept adds the value
     * to that set. The set's owner therefore sees every accepted id, and call order decides which
     * duplicate survives.
     */
    private static final class RecordKeyFilter {

        final String key;
        final Set<String> seenKeys;

        RecordKeyFilter(String key, Set<String> seenKeys) {
            this.key = key;
            this.seenKeys = seenKeys;
        }

        boolean accept(JSONObject record) {
            String value = record != null ? record.optString(key, "") : "";
            return value.isEmpty() || seenKeys.add(value);
        }
    }

    /**
     * Marks a read refused by the shared session budget, kept apart from format errors so callers
     * count it as a limit drop.
     */
    private static final class ReadLimitException extends Exception {
    }

    /**
     * Mutable byte budget shared by all reads in one readSessions call; a negative start is
     * clamped to 0, which refuses every non-empty read.
     */
    private static final class ReadBudget {

        long remainingBytes;
        long bytesRead;

        ReadBudget(long remainingBytes) {
            this.remainingBytes = Math.max(0L, remainingBytes);
        }
    }
}
