/*
 * Persists diagnostic incidents as one JSON file each under diagnostics_v2/incidents, merges each
 * new batch of candidates into the stored records, and bounds the directory by age, count and
 * total size. syncIncidents loads and validates every stored file and matches each candidate to a
 * stored incident by id, or by time together with tags or anchors. It writes new or changed
 * records through a temp file and a rename, then prunes and reloads, so the returned list holds
 * only records still on disk. All reads go through loadIncidents, which drops any file that is
 * unreadable, too large or fails its fingerprint check. One static lock serialises listing and
 * syncing for every instance in the process.
 */
package com.multi.appspace.app.product;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** 稳定事故读模型：按事故身份去重，并与诊断历史分开保留。 */
final class IncidentStore {
    static final String INCIDENTS_DIR_NAME = "incidents";
    static final String FILE_PREFIX = "incident_";
    static final int MAX_INCIDENTS = 32;
    /**
     * 30 days: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms, measured against each record's
     * incident time in prune.
     */
    static final long DEFAULT_MAX_AGE_MS = 30L * 24L * 60L * 60L * 1000L;
    /**
     * 4 MiB (4,194,304 bytes) summed over all retained incident files.
     */
    static final long DEFAULT_MAX_TOTAL_BYTES = 4L * 1024L * 1024L;
    /**
     * 256 KiB (262,144 bytes), enforced both when a record is written and when a file is read
     * back.
     */
    static final int DEFAULT_MAX_INCIDENT_BYTES = 256 * 1024;

    /**
     * Stored and candidate times within 30 s count as the same incident only if they also share an
     * anchor; see findMatch.
     */
    private static final long MATCH_WINDOW_MS = 30_000L;
    /**
     * Within 5 s a stored incident is compatible with a candidate without any other evidence.
     */
    private static final long NEAR_WINDOW_MS = 5_000L;
    /**
     * Static, so every IncidentStore in the process shares this one lock, even stores pointing at
     * different directories.
     */
    private static final Object LOCK = new Object();

    private final File incidentDir;
    private final int maxIncidents;
    private final long maxAgeMs;
    private final long maxTotalBytes;
    private final int maxIncidentBytes;
    /**
     * When true, writeAtomically forces the temp file's data to storage before renaming it.
     */
    private final boolean syncToDisk;

    IncidentStore(File filesDir) {
        this(filesDir, MAX_INCIDENTS, DEFAULT_MAX_AGE_MS,
                DEFAULT_MAX_TOTAL_BYTES, DEFAULT_MAX_INCIDENT_BYTES, true);
    }

    /**
     * Limits below 1 are raised to 1, so a zero or negative argument never switches a limit off;
     * it only makes it as strict as possible.
     */
    IncidentStore(File filesDir, int maxIncidents, long maxAgeMs,
            long maxTotalBytes, int maxIncidentBytes, boolean syncToDisk) {
        File root = new File(filesDir, "diagnostics_v2");
        incidentDir = new File(root, INCIDENTS_DIR_NAME);
        this.maxIncidents = Math.max(1, maxIncidents);
        this.maxAgeMs = Math.max(1L, maxAgeMs);
        this.maxTotalBytes = Math.max(1L, maxTotalBytes);
        this.maxIncidentBytes = Math.max(1, maxIncidentBytes);
        this.syncToDisk = syncToDisk;
    }

    /**
     * One parsed record together with its file. In this class only parseIncident builds these,
     * after checking the id format, positive revision and times, and the fingerprint. sourceIds
     * arrives sorted and is wrapped unmodifiable.
     */
    static final class StoredIncident {
        final File file;
        final JSONObject json;
        final String incidentId;
        final int revision;
        final long incidentTimeMs;
        final long createdAtMs;
        final long enrichedAtMs;
        final String contentFingerprint;
        final List<String> sourceIds;
        final boolean actionable;
        final String primaryFindingCode;
        final String primaryFinding;
        final String highestEvidenceLevel;

        StoredIncident(File file, JSONObject json, String incidentId, int revision,
                long incidentTimeMs, long createdAtMs, long enrichedAtMs,
                String contentFingerprint, List<String> sourceIds, boolean actionable,
                String primaryFindingCode, String primaryFinding, String highestEvidenceLevel) {
            this.file = file;
            this.json = json;
            this.incidentId = incidentId;
            this.revision = revision;
            this.incidentTimeMs = incidentTimeMs;
            this.createdAtMs = createdAtMs;
            this.enrichedAtMs = enrichedAtMs;
            this.contentFingerprint = contentFingerprint;
            this.sourceIds = Collections.unmodifiableList(new ArrayList<>(sourceIds));
            this.actionable = actionable;
            this.primaryFindingCode = primaryFindingCode;
            this.primaryFinding = primaryFinding;
            this.highestEvidenceLevel = highestEvidenceLevel;
        }
    }

    /**
     * The retained figures come from a reload after deletion. The three deleted counts include
     * only files whose delete call succeeded.
     */
    static final class PruneResult {
        final int retainedCount;
        final long retainedBytes;
        final int expiredDeletedCount;
        final int overflowDeletedCount;
        final int sizeDeletedCount;

        PruneResult(int retainedCount, long retainedBytes,
                int expiredDeletedCount, int overflowDeletedCount,
                int sizeDeletedCount) {
            this.retainedCount = retainedCount;
            this.retainedBytes = retainedBytes;
            this.expiredDeletedCount = expiredDeletedCount;
            this.overflowDeletedCount = overflowDeletedCount;
            this.sizeDeletedCount = sizeDeletedCount;
        }
    }

    /**
     * incidents lists the records this sync touched that survived pruning, in candidate order.
     * Every candidate, including a null one, adds exactly one to the created, replaced, unchanged
     * or failed count.
     */
    static final class SyncResult {
        final List<StoredIncident> incidents;
        final int createdCount;
        final int replacedCount;
        final int unchangedCount;
        final int failedCount;
        final PruneResult pruneResult;

        SyncResult(List<StoredIncident> incidents, int createdCount, int replacedCount,
                int unchangedCount, int failedCount, PruneResult pruneResult) {
            this.incidents = Collections.unmodifiableList(
                    new ArrayList<>(incidents));
            this.createdCount = createdCount;
            this.replacedCount = replacedCount;
            this.unchangedCount = unchangedCount;
            this.failedCount = failedCount;
            this.pruneResult = pruneResult;
        }
    }

    /**
     * Returns a fresh list read from disk under the shared lock, newest incident time first.
     */
    List<StoredIncident> listIncidents() {
        synchronized (LOCK) {
            return loadIncidents();
        }
    }

    /**
     * Candidates are handled newest recordedAtMs first, ties by id, so when several could claim
     * the same stored incident the newest gets it. A failure on one candidate only bumps failed
     * and moves on to the next.
     */
    SyncResult syncIncidents(List<DiagnosticIncident> candidates, long nowMs) {
        synchronized (LOCK) {
            List<StoredIncident> existing = loadIncidents();
            List<StoredIncident> current = new ArrayList<>();
            // Ids claimed in this call. A stored incident matches at most one candidate, and each
            // id is written at most once per sync.
            Set<String> consumed = new HashSet<>();
            int created = 0;
            int replaced = 0;
            int unchanged = 0;
            int failed = 0;

            if (candidates != null) {
                List<DiagnosticIncident> sorted = new ArrayList<>(candidates);
                sorted.sort(Comparator.comparingLong(IncidentStore::candidateTimeOf).reversed()
                        .thenComparing(IncidentStore::candidateIdOf));
                for (DiagnosticIncident candidate : sorted) {
                    // A candidate with no positive timestamp or no tags cannot be placed or
                    // matched, so it is counted as failed.
                    if (candidate == null || candidate.recordedAtMs <= 0L || candidate.tags.isEmpty()) {
                        failed++;
                        continue;
                    }
                    StoredIncident match = findMatch(candidate, existing, consumed);
                    // A matched incident keeps its stored id, so a candidate carrying a different
                    // id updates the existing record instead of creating a second one.
                    String incidentId = match != null ? match.incidentId : candidate.incidentId;
                    // Also rejects a candidate that resolves to an id already written in this
                    // call. For example, with two candidates sharing a new id, the newer is
                    // written; the older finds no unconsumed match and fails here.
                    if (!isValidId(incidentId) || consumed.contains(incidentId)) {
                        failed++;
                        continue;
                    }
                    String fingerprint = candidate.contentFingerprint();
                    // Identical content leaves the file and its revision untouched, but the record
                    // is still claimed and returned.
                    if (match != null && fingerprint.equals(match.contentFingerprint)) {
                        consumed.add(match.incidentId);
                        current.add(match);
                        unchanged++;
                        continue;
                    }
                    // An update bumps the revision, say from 3 to 4, and keeps the original
                    // creation time. A new incident starts at revision 1, created now.
                    int revision = match != null ? match.revision + 1 : 1;
                    long createdAtMs = match != null ? match.createdAtMs : nowMs;
                    JSONObject json;
                    try {
                        json = candidate.toRecordJson(
                                incidentId, revision, createdAtMs, nowMs);
                    } catch (Throwable ignored) {
                        failed++;
                        continue;
                    }
                    byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
                    // Oversized records are refused here because readJson would refuse to load
                    // them anyway. The directory is only created when the first write needs it.
                    if (bytes.length <= 0 || bytes.length > maxIncidentBytes
                            || !ensureDirectory(incidentDir)) {
                        failed++;
                        continue;
                    }
                    // An update rewrites the existing file, so its name keeps the time from when
                    // it was first created. New files are named from the candidate time and id.
                    File destination = match != null ? match.file
                            : new File(incidentDir, fileNameFor(candidate.recordedAtMs, incidentId));
                    if (!writeAtomically(destination, bytes)) {
                        failed++;
                        continue;
                    }
                    // Re-parsing the written JSON applies the same validation as loading, so a
                    // record that would not load back is counted as failed rather than returned.
                    StoredIncident stored = parseIncident(destination, json);
                    if (stored == null) {
                        failed++;
                        continue;
                    }
                    // Keeps existing in step with what is now on disk.
                    if (match != null) {
                        existing.remove(match);
                        replaced++;
                    } else {
                        created++;
                    }
                    existing.add(stored);
                    current.add(stored);
                    consumed.add(stored.incidentId);
                }
            }

            // Pruning runs after all writes, so records written in this call can themselves be
            // deleted, for example when the batch exceeds maxIncidents or holds very old
            // incidents.
            PruneResult pruneResult = prune(nowMs);
            List<StoredIncident> reloaded = loadIncidents();
            List<StoredIncident> result = new ArrayList<>();
            Set<String> liveIds = new HashSet<>();
            // Only touched incidents that survived pruning are returned, each swapped for its
            // freshly reloaded object. findById cannot return null here because liveIds was built
            // from the same reloaded list.
            for (StoredIncident incident : reloaded) {
                liveIds.add(incident.incidentId);
            }
            for (StoredIncident incident : current) {
                if (liveIds.contains(incident.incidentId)) {
                    result.add(findById(reloaded, incident.incidentId));
                }
            }
            return new SyncResult(result, created, replaced, unchanged, failed, pruneResult);
        }
    }

    /**
     * Index 0 is the greatest incident time because of the sort in loadIncidents. Returns null
     * when no valid record exists.
     */
    StoredIncident latestIncident() {
        List<StoredIncident> incidents = listIncidents();
        return incidents.isEmpty() ? null : incidents.get(0);
    }

    File getDirectory() {
        return incidentDir;
    }

    /**
     * Deletes in three passes over an oldest-first list: records older than maxAgeMs, then the
     * oldest beyond maxIncidents, then the oldest again until the total size fits maxTotalBytes.
     * Leftover temp files are removed first.
     */
    private PruneResult prune(long nowMs) {
        int expired = 0;
        int overflow = 0;
        int oversized = 0;
        deleteTempFiles();
        List<StoredIncident> all = loadIncidents();
        // With nowMs 1,000 and a 30-day age the difference is negative, so the cutoff becomes 0.
        // Because every loaded incident has a positive time, nothing expires.
        long cutoff = Math.max(0L, nowMs - maxAgeMs);
        List<StoredIncident> chronological = new ArrayList<>(all);
        chronological.sort(Comparator.comparingLong(IncidentStore::incidentTimeOf));
        for (StoredIncident incident : new ArrayList<>(chronological)) {
            // A record leaves the working list only when its file was actually deleted, so an
            // expired file that cannot be deleted still counts toward the limits below.
            if (incident.incidentTimeMs < cutoff && incident.file.delete()) {
                chronological.remove(incident);
                expired++;
            }
        }
        // Takes the oldest entry off the list whether or not the delete succeeds, but only
        // successful deletes are counted.
        while (chronological.size() > maxIncidents) {
            StoredIncident incident = chronological.remove(0);
            if (incident.file.delete()) {
                overflow++;
            }
        }
        long total = totalLength(chronological);
        // Walks oldest first and stops once the running total fits. With a 4,194,304-byte limit, a
        // total of 4,300,000 and an oldest file of 150,000 bytes, one delete brings the total to
        // 4,150,000 and ends the loop.
        for (int index = 0; total > maxTotalBytes && index < chronological.size(); index++) {
            StoredIncident incident = chronological.get(index);
            // Read before deleting, because a deleted file reports length 0.
            long length = incident.file.length();
            if (incident.file.delete()) {
                total = Math.max(0L, total - length);
                oversized++;
            }
        }
        // Reloads from disk rather than trusting the working list, so the retained figures reflect
        // the files that really remain.
        List<StoredIncident> retained = loadIncidents();
        return new PruneResult(retained.size(), totalLength(retained),
                expired, overflow, oversized);
    }

    /**
     * Reads every incident-named file and keeps those that parse and validate. Any exception on
     * one file is swallowed, so a bad file never hides the rest. Every call to this method is made
     * while LOCK is held.
     */
    private List<StoredIncident> loadIncidents() {
        List<StoredIncident> incidents = new ArrayList<>();
        for (File file : listIncidentFiles()) {
            try {
                StoredIncident incident = parseIncident(file, readJson(file));
                if (incident != null) {
                    incidents.add(incident);
                }
            } catch (Throwable ignored) {
                // 单个坏文件不影响正常事故展示。
            }
        }
        // The final order is newest incident time first, ties by ascending id, whatever order
        // listIncidentFiles returned.
        incidents.sort(Comparator.comparingLong(
                        (StoredIncident incident) -> incidentTimeKey(incident))
                .reversed()
                .thenComparing(incident -> incidentIdOf(incident)));
        return incidents;
    }

    private JSONObject readJson(File file) throws Exception {
        // A null or empty file yields length 0 and is rejected the same way as one larger than
        // maxIncidentBytes.
        long length = file != null ? file.length() : 0L;
        if (length <= 0L || length > maxIncidentBytes) {
            throw new IllegalArgumentException("invalid incident length");
        }
        try (FileInputStream inputStream = new FileInputStream(file);
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream((int) length)) {
            byte[] buffer = new byte[8192];
            int read;
            int total = 0;
            while ((read = inputStream.read(buffer)) != -1) {
                total += read;
                // Counting bytes during the read also rejects a file that grew past the limit
                // after its length was checked.
                if (total > maxIncidentBytes) {
                    throw new IllegalArgumentException("incident exceeds limit");
                }
                outputStream.write(buffer, 0, read);
            }
            return new JSONObject(new String(outputStream.toByteArray(), StandardCharsets.UTF_8));
        }
    }

    /**
     * First looks for an unconsumed stored incident with the candidate's exact id. Otherwise it
     * picks the unconsumed incident nearest in time among compatible ones. Compatible means a
     * shared source id and tag at any distance, a shared anchor within 30 s, or any incident
     * within 5 s; one 20 s away qualifies only through a tag or an anchor. Ties keep the earlier
     * list entry because the comparison is strict. Returns null when nothing qualifies.
     */
    private StoredIncident findMatch(DiagnosticIncident candidate,
            List<StoredIncident> existing, Set<String> consumed) {
        for (StoredIncident incident : existing) {
            if (!consumed.contains(incident.incidentId)
                    && incident.incidentId.equals(candidate.incidentId)) {
                return incident;
            }
        }
        StoredIncident best = null;
        long bestDistance = Long.MAX_VALUE;
        for (StoredIncident incident : existing) {
            if (consumed.contains(incident.incidentId)) {
                continue;
            }
            long distance = absDifference(incident.incidentTimeMs, candidate.recordedAtMs);
            boolean compatible = intersects(incident.sourceIds, candidate.tags)
                    || (distance <= MATCH_WINDOW_MS
                            && sharesAnchor(incident.json, candidate.payload))
                    || distance <= NEAR_WINDOW_MS;
            if (compatible && distance < bestDistance) {
                best = incident;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Builds a set from left so each value of right is a single lookup. Returns false when either
     * list is empty.
     */
    private static boolean intersects(List<String> left, List<String> right) {
        Set<String> leftSet = new HashSet<>(left);
        for (String value : right) {
            if (leftSet.contains(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares every anchor of the stored record with every anchor of the candidate payload. One
     * pair agreeing on a positive physicalPid, a non-empty guestPackage or a non-empty
     * physicalProcess is enough. Missing anchor arrays, non-object entries, pids of 0 or less, and
     * empty names never match.
     */
    private static boolean sharesAnchor(JSONObject left, JSONObject right) {
        JSONArray leftAnchors = left.optJSONArray("anchors");
        JSONArray rightAnchors = right.optJSONArray("anchors");
        if (leftAnchors == null || rightAnchors == null) {
            return false;
        }
        for (int leftIndex = 0; leftIndex < leftAnchors.length(); leftIndex++) {
            JSONObject leftAnchor = leftAnchors.optJSONObject(leftIndex);
            if (leftAnchor == null) {
                continue;
            }
            for (int rightIndex = 0; rightIndex < rightAnchors.length(); rightIndex++) {
                JSONObject rightAnchor = rightAnchors.optJSONObject(rightIndex);
                if (rightAnchor == null) {
                    continue;
                }
                int leftPid = leftAnchor.optInt("physicalPid", -1);
                int rightPid = rightAnchor.optInt("physicalPid", -1);
                if (leftPid > 0 && leftPid == rightPid) {
                    return true;
                }
                String leftPackage = leftAnchor.optString("guestPackage", "");
                String rightPackage = rightAnchor.optString("guestPackage", "");
                if (!leftPackage.isEmpty() && leftPackage.equals(rightPackage)) {
                    return true;
                }
                String leftProcess = leftAnchor.optString("physicalProcess", "");
                String rightProcess = rightAnchor.optString("physicalProcess", "");
                if (!leftProcess.isEmpty() && leftProcess.equals(rightProcess)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static long absDifference(long left, long right) {
        long value = left >= right ? left - right : right - left;
        // A negative result means the subtraction overflowed, as with Long.MAX_VALUE minus -1. It
        // is treated as the largest distance so such a pair never falls inside a window.
        return value < 0L ? Long.MAX_VALUE : value;
    }

    /**
     * Clears temp files left behind by an interrupted write. A missing directory lists as null and
     * is skipped.
     */
    private void deleteTempFiles() {
        File[] files = incidentDir.listFiles(IncidentStore::isTempFile);
        if (files == null) {
            return;
        }
        for (File file : files) {
            file.delete();
        }
    }

    private static boolean ensureDirectory(File directory) {
        // True if the directory already exists or could be created.
        return directory != null && (directory.isDirectory() || directory.mkdirs());
    }

    /**
     * Writes to a temp file named after the destination plus .tmp, then renames it over the
     * destination, so readers see either the old file or the new one. If the atomic move throws,
     * the rename is retried as a plain replacing move. Success requires the destination's length
     * to equal the bytes written. Any exception returns false, and the finally block removes the
     * temp file if the move did not consume it.
     */
    private boolean writeAtomically(File destination, byte[] bytes) {
        File temporary = new File(incidentDir, destination.getName() + ".tmp");
        boolean success = false;
        try {
            try (FileOutputStream outputStream = new FileOutputStream(temporary)) {
                outputStream.write(bytes);
                outputStream.flush();
                if (syncToDisk) {
                    // Flushes the file's data to the storage device before the rename.
                    outputStream.getFD().sync();
                }
            }
            try {
                Files.move(temporary.toPath(), destination.toPath(),
                        StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (Throwable ignored) {
                Files.move(temporary.toPath(), destination.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
            success = destination.isFile() && destination.length() == bytes.length;
            return success;
        } catch (Throwable ignored) {
            return false;
        } finally {
            if (temporary.exists()) {
                temporary.delete();
            }
        }
    }

    /**
     * A temp name does not end in .json, so isIncidentFile never picks it up as an incident.
     */
    private static boolean isTempFile(File file) {
        return file.isFile() && file.getName().endsWith(".tmp");
    }

    /**
     * For time 1700 and a 24-character id this gives incident_1700_ followed by the id and .json.
     * A negative time is written as 0.
     */
    private static String fileNameFor(long incidentTimeMs, String incidentId) {
        return FILE_PREFIX + Math.max(0L, incidentTimeMs) + "_" + incidentId + ".json";
    }

    /**
     * Empty when the directory is missing or cannot be listed. The order only matters before
     * loadIncidents re-sorts it.
     */
    private List<File> listIncidentFiles() {
        File[] files = incidentDir.listFiles(IncidentStore::isIncidentFile);
        if (files == null) {
            return Collections.emptyList();
        }
        List<File> result = new ArrayList<>(Arrays.asList(files));
        result.sort(Comparator.comparingLong(File::lastModified).reversed()
                .thenComparing(File::getName));
        return result;
    }

    private static boolean isIncidentFile(File file) {
        return file.isFile() && file.getName().startsWith(FILE_PREFIX)
                && file.getName().endsWith(".json");
    }

    /**
     * Accepts only schema 1 records of type diagnostic_incident with a valid id, positive
     * revision, incident time and creation time, and a 32-character lowercase hex fingerprint,
     * which it then recomputes. Any failure or exception yields null so callers skip the record.
     * enrichedAtMs is read but not checked.
     */
    private StoredIncident parseIncident(File file, JSONObject json) {
        try {
            if (json == null || json.optInt("schemaVersion", -1) != 1
                    || !"diagnostic_incident".equals(
                            json.optString("recordType", ""))) {
                return null;
            }
            String incidentId = json.optString("incidentId", "");
            int revision = json.optInt("revision", 0);
            long incidentTimeMs = json.optLong("incidentTimeMs", 0L);
            long createdAtMs = json.optLong("createdAtMs", 0L);
            long enrichedAtMs = json.optLong("enrichedAtMs", 0L);
            String fingerprint = json.optString("contentFingerprint", "");
            if (!isValidId(incidentId) || revision <= 0 || incidentTimeMs <= 0L
                    || createdAtMs <= 0L || !fingerprint.matches("[a-f0-9]{32}")) {
                return null;
            }
            // Works on a copy made through toString so the removals leave the stored json intact.
            // The removed keys are per-write metadata, so records differing only in revision or
            // timestamps fingerprint alike.
            JSONObject stableBody = new JSONObject(json.toString());
            stableBody.remove("schemaVersion");
            stableBody.remove("recordType");
            stableBody.remove("incidentId");
            stableBody.remove("revision");
            stableBody.remove("createdAtMs");
            stableBody.remove("enrichedAtMs");
            stableBody.remove("contentFingerprint");
            // The record is rejected unless the recomputed fingerprint of the remaining body
            // equals the stored one.
            if (!fingerprint.equals(DiagnosticIncident.fingerprintJson(stableBody))) {
                return null;
            }
            List<String> sourceIds = toSortedStringList(json.optJSONArray("sourceIds"));
            // Optional fields fall back to defaults: not actionable, code UNKNOWN, an empty
            // finding and evidence level UNAVAILABLE.
            return new StoredIncident(file, json, incidentId, revision,
                    incidentTimeMs, createdAtMs, enrichedAtMs, fingerprint, sourceIds,
                    json.optBoolean("actionable", false),
                    json.optString("primaryFindingCode", "UNKNOWN"),
                    json.optString("primaryFinding", ""),
                    json.optString("highestEvidenceLevel", "UNAVAILABLE"));
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static StoredIncident findById(List<StoredIncident> incidents, String incidentId) {
        for (StoredIncident incident : incidents) {
            if (incident.incidentId.equals(incidentId)) {
                return incident;
            }
        }
        return null;
    }

    /**
     * Drops empty entries, keeps duplicates, and sorts ascending. A missing array gives an empty
     * list.
     */
    private static List<String> toSortedStringList(JSONArray values) {
        List<String> result = new ArrayList<>();
        if (values != null) {
            for (int index = 0; index < values.length(); index++) {
                String value = values.optString(index, "");
                if (!value.isEmpty()) {
                    result.add(value);
                }
            }
        }
        Collections.sort(result);
        return result;
    }

    /**
     * A missing file reports length 0 and adds nothing.
     */
    private static long totalLength(List<StoredIncident> incidents) {
        long value = 0L;
        for (StoredIncident incident : incidents) {
            value += Math.max(0L, incident.file.length());
        }
        return value;
    }

    /**
     * Exactly 24 lowercase hexadecimal characters; uppercase letters or any other length fail.
     */
    private static boolean isValidId(String incidentId) {
        return incidentId != null && incidentId.matches("[a-f0-9]{24}");
    }

    private static long incidentTimeOf(StoredIncident incident) {
        return incident.incidentTimeMs;
    }

    private static long incidentTimeKey(StoredIncident incident) {
        return incident.incidentTimeMs;
    }

    private static String incidentIdOf(StoredIncident incident) {
        return incident.incidentId;
    }

    private static long candidateTimeOf(DiagnosticIncident incident) {
        return incident.recordedAtMs;
    }

    private static String candidateIdOf(DiagnosticIncident incident) {
        return incident.incidentId;
    }
}
