/*
 * Persists one JSON file per process-exit record, keyed by a 32-character lowercase hex
 * fingerprint, plus optional trace artifact files. A separate JSON index records which
 * fingerprints the legacy classifier and the Firebase all-reason path have handled, the pending
 * Firebase attempt counts, and the uploaded legacy episode IDs. Each synchronized entry point
 * reaches ensureLoaded first, which reads the index and all record files into memory once; after
 * that the maps are the working copy, and each change rewrites the affected file by writing a temp
 * file and renaming it. storeRecord adds or merges records and artifacts, and the list methods
 * return filtered, sorted views. markHandled, markAccepted and markEpisodesUploaded update index
 * state and save it, while prune enforces age, count and byte limits, cleans up stray files and
 * resaves the index.
 */
package com.multi.appspace.app.product;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Ledger of process exit records stored under diagnostics_v2/{state,exit_ledger}/.
 * Records are keyed by their fingerprint and written atomically.
 */
final class ProcessExitLedger {

    /**
     * Upper bound on retained records; prune removes the oldest records beyond it. The constructor
     * clamps it to at least 1.
     */
    static final int DEFAULT_MAX_RECORDS = 256;
    /**
     * 30 days in milliseconds: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000. prune drops records whose
     * positive timestamp is older than now minus this.
     */
    static final long DEFAULT_MAX_AGE_MS = 30L * 24L * 60L * 60L * 1000L;
    /**
     * 2 MiB budget for the summed on-disk size of record JSON files; prune meets it by evicting
     * the oldest records.
     */
    static final long DEFAULT_MAX_RECORD_TOTAL_BYTES = 2L * 1024L * 1024L;
    /**
     * 16 MiB budget for artifact files; prune deletes the oldest artifacts but keeps their
     * records, rewritten without a trace.
     */
    static final long DEFAULT_MAX_ARTIFACT_TOTAL_BYTES = 16L * 1024L * 1024L;
    /**
     * markAccepted counts a fingerprint at most this many times, and reaching the limit moves it
     * into firebaseAllReasonHandled. So listEntries only offers attempt numbers 1 and 2.
     */
    static final int MAX_ACCEPTED_ATTEMPTS = 2;

    static final String DIRECTORY_NAME = "diagnostics_v2";
    static final String STATE_DIR_NAME = "state";
    static final String LEDGER_DIR_NAME = "exit_ledger";
    /**
     * The index lives under state/, apart from the record and artifact files under exit_ledger/.
     */
    static final String INDEX_FILE_NAME = "handled_fingerprints.json";
    /**
     * recordFileName builds record file names as exit_<timestamp>_<fingerprint>.json, and
     * ensureLoaded rejects any file whose name differs from that rebuilt name.
     */
    static final String RECORD_PREFIX = "exit_";
    /**
     * Artifact files are named artifact_<fingerprint><fileSuffix>; every file with this prefix and
     * no .tmp ending counts toward the artifact byte total.
     */
    static final String ARTIFACT_PREFIX = "artifact_";
    /**
     * Caps a single record file both when storeRecord writes it and when ensureLoaded reads it, so
     * a record that serializes larger than 64 KiB is never written.
     */
    private static final int MAX_RECORD_BYTES = 64 * 1024;
    /**
     * The same 512 KiB cap applies to reading and writing the index; saveIndex returns false when
     * the serialized index is larger.
     */
    private static final int MAX_INDEX_BYTES = 512 * 1024;
    /**
     * markEpisodesUploaded and loadIndex trim the episode IDs to this count, dropping the earliest
     * inserted.
     */
    private static final int MAX_EPISODE_IDS = 128;

    /**
     * Immutable counters returned by getStats. firebaseAttemptCount is the number of fingerprints
     * with a pending attempt, while totalAttempts sums their attempt counts.
     */
    static final class StatsSnapshot {
        final int recordCount;
        final int legacyClassifierCount;
        final int firebaseHandledCount;
        final int firebaseAttemptCount;
        final int totalAttempts;
        final int episodeIdCount;
        final int corruptCount;
        final boolean indexHealthy;
        final long recordBytes;
        final long artifactBytes;

        StatsSnapshot(
                int recordCount,
                int legacyClassifierCount,
                int firebaseHandledCount,
                int firebaseAttemptCount,
                int totalAttempts,
                int episodeIdCount,
                int corruptCount,
                boolean indexHealthy,
                long recordBytes,
                long artifactBytes
        ) {
            this.recordCount = recordCount;
            this.legacyClassifierCount = legacyClassifierCount;
            this.firebaseHandledCount = firebaseHandledCount;
            this.firebaseAttemptCount = firebaseAttemptCount;
            this.totalAttempts = totalAttempts;
            this.episodeIdCount = episodeIdCount;
            this.corruptCount = corruptCount;
            this.indexHealthy = indexHealthy;
            this.recordBytes = recordBytes;
            this.artifactBytes = artifactBytes;
        }
    }

    /**
     * Pending Firebase acceptance for one fingerprint. attempts stays below MAX_ACCEPTED_ATTEMPTS,
     * because reaching the limit moves the fingerprint to the handled set instead.
     */
    private static final class AttemptRecord {
        final int attempts;
        final long lastAcceptedAtMs;

        AttemptRecord(int attempts, long lastAcceptedAtMs) {
            this.attempts = attempts;
            this.lastAcceptedAtMs = lastAcceptedAtMs;
        }
    }

    // Raw records and legacy classifier state.
    private final Map<String, ExitInfoRecord> records = new LinkedHashMap<>();
    /**
     * Fingerprints marked by markHandled; among the list methods only listEligibleRecords checks
     * this set.
     */
    private final Set<String> legacyClassifierHandled = new HashSet<>();

    // Firebase state, keyed by the same fingerprint.
    private final Set<String> firebaseAllReasonHandled = new HashSet<>();
    /**
     * Holds only fingerprints that are not in firebaseAllReasonHandled; ensureLoaded, loadIndex
     * and prune each remove any overlap.
     */
    private final Map<String, AttemptRecord> firebaseAttempts = new LinkedHashMap<>();

    // Legacy uploaded episode IDs, bounded separately.
    private final LinkedHashSet<String> legacyEpisodeIds = new LinkedHashSet<>();

    /**
     * Set before loading starts, so the disk is read at most once per instance, even if loading
     * throws partway.
     */
    private boolean loaded;
    /**
     * Counts record files that failed to read, parse or match their expected name during loading;
     * it is never reset.
     */
    private int corruptCount;
    /**
     * Becomes false when the index file exists but can't be read or has the wrong schema. The
     * state collections are then cleared and refilled only by later marks.
     */
    private boolean indexHealthy = true;
    private final File stateDir;
    private final File ledgerDir;
    private final int maxRecords;
    private final long maxAgeMs;
    private final long maxRecordBytes;
    private final long maxArtifactBytes;
    /**
     * When true, each write forces the file data to the device with FileDescriptor.sync before the
     * rename.
     */
    private final boolean syncWrites;

    /**
     * Uses the default limits and synchronous writes.
     */
    ProcessExitLedger(File filesDir) {
        this(
                filesDir,
                DEFAULT_MAX_RECORDS,
                DEFAULT_MAX_AGE_MS,
                DEFAULT_MAX_RECORD_TOTAL_BYTES,
                DEFAULT_MAX_ARTIFACT_TOTAL_BYTES,
                true
        );
    }

    ProcessExitLedger(
            File filesDir,
            int maxRecords,
            long maxAgeMs,
            long maxRecordBytes,
            long maxArtifactBytes,
            boolean syncWrites
    ) {
        // All storage sits below filesDir/diagnostics_v2; the directories are created by the first
        // write, not here.
        File root = new File(filesDir, DIRECTORY_NAME);
        this.stateDir = new File(root, STATE_DIR_NAME);
        this.ledgerDir = new File(root, LEDGER_DIR_NAME);
        // Each limit is clamped so that a zero or negative argument still gives a positive limit;
        // for example, maxRecords 0 becomes 1.
        this.maxRecords = Math.max(1, maxRecords);
        this.maxAgeMs = Math.max(1L, maxAgeMs);
        this.maxRecordBytes = Math.max(1L, maxRecordBytes);
        this.maxArtifactBytes = Math.max(1L, maxArtifactBytes);
        this.syncWrites = syncWrites;
    }

    // =========================
    // Firebase all-reason state
    // =========================

    synchronized List<ListedRecord> listEntries() {
        // Returns the records still owed a Firebase acceptance: those not handled and with fewer
        // than MAX_ACCEPTED_ATTEMPTS accepted. Each entry carries the attempt number it would
        // become; a fingerprint with one recorded attempt is listed with attemptNumber 2.
        ensureLoaded();
        List<ListedRecord> eligible = new ArrayList<>();
        for (ExitInfoRecord record : records.values()) {
            if (firebaseAllReasonHandled.contains(record.exitFingerprint)) {
                continue;
            }

            AttemptRecord attempt = firebaseAttempts.get(record.exitFingerprint);
            int accepted = attempt != null ? attempt.attempts : 0;
            if (accepted < MAX_ACCEPTED_ATTEMPTS) {
                eligible.add(new ListedRecord(record, accepted + 1));
            }
        }

        // Sorted oldest first by timestamp, then pid, then fingerprint, so the order stays
        // deterministic when timestamps tie.
        Collections.sort(
                eligible,
                Comparator.comparingLong((ListedRecord item) -> getEntryTimestamp(item))
                        .thenComparingInt(item -> getEntrySequence(item))
                        .thenComparing(item -> getEntryFingerprint(item))
        );
        return eligible;
    }

    /**
     * Returns records whose binaryAttribution is not PRE_CURRENT_INSTALL_OR_UPDATE, newest first,
     * without looking at legacy or Firebase handled state.
     */
    synchronized List<ExitInfoRecord> listExportable() {
        ensureLoaded();
        List<ExitInfoRecord> exportable = new ArrayList<>();
        for (ExitInfoRecord record : records.values()) {
            if (!"PRE_CURRENT_INSTALL_OR_UPDATE".equals(record.binaryAttribution)) {
                exportable.add(record);
            }
        }
        sortNewestFirst(exportable);
        return exportable;
    }

    synchronized List<ExitInfoRecord> listAllRecords() {
        ensureLoaded();
        // Includes every retained record, newest first.
        List<ExitInfoRecord> result = new ArrayList<>(records.values());
        sortNewestFirst(result);
        return result;
    }

    /**
     * The record and artifact byte totals are measured from the files on disk, so each call lists
     * the ledger directory and checks file sizes.
     */
    synchronized StatsSnapshot getStats() {
        ensureLoaded();
        int totalAttempts = 0;
        for (AttemptRecord value : firebaseAttempts.values()) {
            totalAttempts += value.attempts;
        }
        return new StatsSnapshot(
                records.size(),
                legacyClassifierHandled.size(),
                firebaseAllReasonHandled.size(),
                firebaseAttempts.size(),
                totalAttempts,
                legacyEpisodeIds.size(),
                corruptCount,
                indexHealthy,
                totalRecordBytes(),
                totalArtifactBytes()
        );
    }

    /** Legacy classifier marking. Firebase state uses markAccepted. */
    synchronized boolean markHandled(Collection<String> fingerprints, long updatedAtMs) {
        // Only fingerprints that have a stored record are added, and unknown ones are skipped
        // silently. The index is saved even when nothing changed, and the save result is returned.
        ensureLoaded();
        if (fingerprints != null) {
            for (String fingerprint : fingerprints) {
                if (records.containsKey(fingerprint)) {
                    legacyClassifierHandled.add(fingerprint);
                }
            }
        }
        return saveIndex(updatedAtMs);
    }

    /**
     * Counts from one markAccepted call. accepted counts every increment and splits into exhausted
     * (the limit was reached) and recorded (still pending); all three are zeroed when the save
     * fails.
     */
    static final class MarkResult {
        int accepted;
        int exhausted;
        int recorded;
        boolean saved;
    }

    synchronized MarkResult markAccepted(Collection<String> fingerprints, long updatedAtMs) {
        ensureLoaded();
        // Snapshots taken before any change, so the in-memory state can be restored if the index
        // save fails and memory stays consistent with the disk.
        HashSet<String> previousHandled = new HashSet<>(firebaseAllReasonHandled);
        LinkedHashMap<String, AttemptRecord> previousAttempts = new LinkedHashMap<>(firebaseAttempts);
        MarkResult result = new MarkResult();

        if (fingerprints != null) {
            // Duplicates in the input collapse, so one call counts a fingerprint at most once.
            LinkedHashSet<String> unique = new LinkedHashSet<>(fingerprints);
            for (String fingerprint : unique) {
                if (!records.containsKey(fingerprint) || firebaseAllReasonHandled.contains(fingerprint)) {
                    continue;
                }

                AttemptRecord existing = firebaseAttempts.get(fingerprint);
                int attempts = existing != null ? existing.attempts : 0;
                // A stored count already at the limit is folded into the handled set without
                // counting as an accepted attempt.
                if (attempts >= MAX_ACCEPTED_ATTEMPTS) {
                    firebaseAttempts.remove(fingerprint);
                    firebaseAllReasonHandled.add(fingerprint);
                    continue;
                }

                attempts += 1;
                result.accepted += 1;
                // With the limit of 2, the first acceptance goes 0→1: it stores AttemptRecord(1,
                // updatedAtMs) and counts as recorded. The second goes 1→2: it removes the attempt
                // entry, adds the handled mark and counts as exhausted.
                if (attempts >= MAX_ACCEPTED_ATTEMPTS) {
                    firebaseAttempts.remove(fingerprint);
                    firebaseAllReasonHandled.add(fingerprint);
                    result.exhausted += 1;
                } else {
                    firebaseAttempts.put(
                            fingerprint,
                            new AttemptRecord(attempts, updatedAtMs)
                    );
                    result.recorded += 1;
                }
            }
        }

        result.saved = saveIndex(updatedAtMs);
        // When the save fails, both snapshots are restored and nothing is reported as accepted, so
        // the caller sees no change took effect.
        if (!result.saved) {
            firebaseAllReasonHandled.clear();
            firebaseAllReasonHandled.addAll(previousHandled);
            firebaseAttempts.clear();
            firebaseAttempts.putAll(previousAttempts);
            result.exhausted = 0;
            result.recorded = 0;
            result.accepted = 0;
        }
        return result;
    }

    // =========================
    // Raw recorder core
    // =========================

    synchronized List<ExitInfoRecord> listRecords() {
        // Same eligibility and oldest-first order as listEntries, without the attempt numbers. The
        // nested synchronized call reenters the monitor this thread already holds.
        List<ListedRecord> entries = listEntries();
        List<ExitInfoRecord> result = new ArrayList<>(entries.size());
        for (ListedRecord entry : entries) {
            result.add(entry.record);
        }
        return result;
    }

    /**
     * Differs from listExportable only by also excluding fingerprints in legacyClassifierHandled;
     * Firebase state is not checked.
     */
    synchronized List<ExitInfoRecord> listEligibleRecords() {
        ensureLoaded();
        List<ExitInfoRecord> eligible = new ArrayList<>();
        for (ExitInfoRecord record : records.values()) {
            if (!legacyClassifierHandled.contains(record.exitFingerprint)
                    && !"PRE_CURRENT_INSTALL_OR_UPDATE".equals(record.binaryAttribution)) {
                eligible.add(record);
            }
        }
        sortNewestFirst(eligible);
        return eligible;
    }

    synchronized WriteResult storeRecord(ExitInfoRecord rawRecord, ArtifactPayload payload) {
        ensureLoaded();
        // The fingerprint must be exactly 32 lowercase hex characters, since it becomes part of
        // file names.
        if (rawRecord == null || !isFingerprint(rawRecord.exitFingerprint)) {
            return WriteResult.failure("invalid_record");
        }

        // Without a payload the incoming record's trace is kept as is; with a payload it is
        // replaced below by the outcome of the artifact write.
        ExitInfoRecord.TraceArtifact trace = rawRecord.trace;
        ExitInfoRecord existing = records.get(rawRecord.exitFingerprint);
        // The stored artifact is kept, and no new file is written, only in one case: the new
        // payload is complete, and the stored trace is untruncated and still on disk at its
        // recorded size.
        boolean reuseExistingArtifact = payload != null
                && payload.complete
                && existing != null
                && !existing.trace.truncated
                && isArtifactAvailable(rawRecord.exitFingerprint);
        if (payload != null && !reuseExistingArtifact) {
            String artifactName = ARTIFACT_PREFIX
                    + rawRecord.exitFingerprint
                    + payload.fileSuffix;
            File artifactFile = new File(ledgerDir, artifactName);
            if (writeArtifact(artifactFile, payload)) {
                // The trace points at the written file and records both the uncompressed payload
                // length and the on-disk size; isArtifactAvailable later compares the file length
                // with the stored size.
                trace = rawRecord.trace.available(
                        artifactName,
                        payload.contentType,
                        payload.durationMs,
                        payload.payload.length,
                        artifactFile.length(),
                        payload.complete,
                        payload.sha256,
                        payload.timestampMs
                );
            } else {
                // A failed artifact write doesn't stop the record from being stored; the trace
                // records the failure reason instead.
                trace = ExitInfoRecord.TraceArtifact.failed(
                        rawRecord.trace.capability,
                        payload.timestampMs,
                        "artifact_write_failed"
                );
            }
        }

        ExitInfoRecord finalRecord = rawRecord.withTrace(trace);
        if (existing != null) {
            // For a fingerprint already present, combining with the stored record is left to
            // ExitInfoRecord.merge, given the chosen trace.
            finalRecord = existing.merge(finalRecord, trace);
        }

        File recordFile = recordFileFor(finalRecord);
        try {
            byte[] data = finalRecord.toJson().toString().getBytes(StandardCharsets.UTF_8);
            // Memory is updated only after the record file is written, so an empty, oversized or
            // failed write leaves the previous in-memory record in place.
            if (data.length <= 0 || data.length > MAX_RECORD_BYTES
                    || !writeAtomic(recordFile, data)) {
                return WriteResult.failure("record_write_failed");
            }
            records.put(finalRecord.exitFingerprint, finalRecord);
            // reusable is true only when all of these hold: a payload was given, the trace ended
            // AVAILABLE with a matching file on disk, and either the stored artifact was reused or
            // its sha256 equals the payload's.
            return new WriteResult(
                    true,
                    existing == null,
                    existing != null,
                    payload != null
                            && "AVAILABLE".equals(finalRecord.trace.state)
                            && isArtifactAvailable(finalRecord.exitFingerprint)
                            && (reuseExistingArtifact
                            || payload.sha256.equals(finalRecord.trace.sha256)),
                    ""
            );
        } catch (Throwable throwable) {
            // Unexpected failures are reported with the exception's simple class name as the error
            // string.
            return WriteResult.failure(throwable.getClass().getSimpleName());
        }
    }

    /**
     * True only when the record's trace is AVAILABLE, names a file, and that file exists in the
     * ledger directory with exactly storedFileBytes bytes; a size mismatch counts as unavailable.
     */
    synchronized boolean isArtifactAvailable(String fingerprint) {
        ensureLoaded();
        ExitInfoRecord record = records.get(fingerprint);
        if (record == null
                || !"AVAILABLE".equals(record.trace.state)
                || record.trace.artifactFile.isEmpty()) {
            return false;
        }
        File artifact = new File(ledgerDir, record.trace.artifactFile);
        return artifact.isFile() && artifact.length() == record.trace.storedFileBytes;
    }

    /**
     * Counts from one prune run; recordCount, the byte totals and corruptCount describe the state
     * after pruning.
     */
    static final class PruneStats {
        int expiredCount;
        int overflowCount;
        int sizeEvictedCount;
        int artifactEvictedCount;
        int corruptCount;
        int recordCount;
        long recordBytes;
        long artifactBytes;
        boolean indexWritten;
    }

    synchronized PruneStats prune(long nowMs) {
        ensureLoaded();
        PruneStats stats = new PruneStats();

        // Each phase re-sorts oldest first from the current map, because earlier phases may have
        // removed records.
        List<ExitInfoRecord> sorted = sortedRecords();
        long expireBefore = nowMs - maxAgeMs;
        for (ExitInfoRecord record : sorted) {
            long timestamp = record.timestampMs;
            // Records with a timestamp of 0 or less are never expired by age. With the default age
            // and nowMs = 3,000,000,000, expireBefore is 408,000,000: a record at 407,999,999 is
            // removed and one at 408,000,000 stays.
            if (timestamp > 0L && timestamp < expireBefore && removeRecord(record)) {
                stats.expiredCount += 1;
            }
        }

        sorted = sortedRecords();
        // For example, 260 records with maxRecords 256 give an overflow of 4, so the four oldest
        // are tried; a removal that fails is not replaced by a newer record.
        int overflow = sorted.size() - maxRecords;
        for (int i = 0; i < Math.max(0, overflow); i++) {
            if (removeRecord(sorted.get(i))) {
                stats.overflowCount += 1;
            }
        }

        sorted = sortedRecords();
        // Starts from the summed sizes of the current record files, then subtracts each removed
        // file's length measured just before removal instead of recounting.
        long currentBytes = totalRecordBytes();
        for (int i = 0; currentBytes > maxRecordBytes && i < sorted.size(); i++) {
            ExitInfoRecord record = sorted.get(i);
            File file = recordFileFor(record);
            long length = file.isFile() ? file.length() : 0L;
            if (removeRecord(record)) {
                currentBytes = Math.max(0L, currentBytes - length);
                stats.sizeEvictedCount += 1;
            }
        }

        // Artifacts are evicted after records, so the artifact budget applies only to records that
        // survived the earlier phases.
        evictOversizedArtifacts(stats);
        // Then every artifact file not referenced by a surviving record is deleted, unless a
        // record file with its fingerprint is still on disk.
        deleteOrphanArtifacts();

        // Leftover temp files from interrupted writes are removed from both the state and ledger
        // directories.
        deleteFile(new File(stateDir, INDEX_FILE_NAME + ".tmp"));
        deleteTempFiles(ledgerDir);

        // Drop classifier and Firebase state for records that no longer exist.
        legacyClassifierHandled.retainAll(records.keySet());
        firebaseAllReasonHandled.retainAll(records.keySet());
        firebaseAttempts.keySet().retainAll(records.keySet());
        firebaseAttempts.keySet().removeAll(firebaseAllReasonHandled);
        // The index is rewritten on every prune, so its rawFingerprints and the trimmed state
        // match the surviving records.
        stats.indexWritten = saveIndex(nowMs);

        stats.recordCount = records.size();
        stats.recordBytes = totalRecordBytes();
        stats.artifactBytes = totalArtifactBytes();
        stats.corruptCount = corruptCount;
        return stats;
    }

    synchronized boolean hasRecords() {
        ensureLoaded();
        return !records.isEmpty();
    }

    // =========================
    // Shared storage helpers
    // =========================

    synchronized boolean markEpisodesUploaded(Collection<String> ids, long updatedAtMs) {
        // Invalid IDs are ignored; valid ones (16 to 32 lowercase hex characters) are appended in
        // sorted order. IDs already present keep their position, since adding to a LinkedHashSet
        // doesn't move them. The set is then trimmed from the front: 128 held plus 3 new IDs drops
        // the 3 earliest inserted.
        ensureLoaded();
        if (ids != null) {
            List<String> valid = new ArrayList<>();
            for (String id : ids) {
                if (isEpisodeId(id)) {
                    valid.add(id);
                }
            }
            Collections.sort(valid);
            legacyEpisodeIds.addAll(valid);
            trimToSize(legacyEpisodeIds, MAX_EPISODE_IDS);
        }
        return saveIndex(updatedAtMs);
    }

    /**
     * Lazy one-time load shared by all entry points: index state first, then every exit_*.json
     * file. A file that is empty, oversized, unparsable or misnamed is counted as corrupt and
     * skipped, not deleted.
     */
    private void ensureLoaded() {
        if (loaded) {
            return;
        }
        loaded = true;
        loadIndex();

        File[] files = listFilesSafe(ledgerDir);
        for (File file : files) {
            if (!file.isFile()
                    || !file.getName().startsWith(RECORD_PREFIX)
                    || !file.getName().endsWith(".json")) {
                continue;
            }
            try {
                byte[] data = readBounded(file, MAX_RECORD_BYTES);
                JSONObject object = new JSONObject(new String(data, StandardCharsets.UTF_8));
                ExitInfoRecord record = ExitInfoRecord.fromJson(object);
                // Requiring the name to equal the one rebuilt from the parsed timestamp and
                // fingerprint ties each file to its content, so recordFileFor later resolves to
                // the same file.
                if (!file.getName().equals(recordFileName(record))) {
                    throw new IllegalArgumentException("record filename mismatch");
                }
                ExitInfoRecord previous = records.get(record.exitFingerprint);
                // Two files can carry the same fingerprint under different timestamps; the one
                // with the larger lastObservedAtMs is kept in memory and the other is not loaded.
                if (previous == null || record.lastObservedAtMs > previous.lastObservedAtMs) {
                    records.put(record.exitFingerprint, record);
                }
            } catch (Throwable throwable) {
                corruptCount += 1;
            }
        }

        // Index entries whose fingerprint has no loaded record are dropped, and any pending
        // attempt that is also handled is removed.
        legacyClassifierHandled.retainAll(records.keySet());
        firebaseAllReasonHandled.retainAll(records.keySet());
        firebaseAttempts.keySet().retainAll(records.keySet());
        firebaseAttempts.keySet().removeAll(firebaseAllReasonHandled);
    }

    /**
     * A missing index file is not an error and leaves indexHealthy true. The schema version must
     * be 1; any failure marks the index unhealthy and clears all four state collections, so no
     * partly loaded state remains.
     */
    private void loadIndex() {
        File file = new File(stateDir, INDEX_FILE_NAME);
        if (!file.isFile()) {
            return;
        }
        try {
            byte[] data = readBounded(file, MAX_INDEX_BYTES);
            JSONObject object = new JSONObject(new String(data, StandardCharsets.UTF_8));
            if (object.optInt("schemaVersion", -1) != 1) {
                throw new IllegalArgumentException("index schema mismatch");
            }
            // Only well-formed values are taken: fingerprints must be 32 hex characters and
            // episode IDs 16 to 32. Malformed entries are skipped rather than failing the whole
            // load.
            loadIds(object.optJSONArray("legacyClassifierHandledFingerprints"),
                    legacyClassifierHandled, true);
            loadIds(object.optJSONArray("firebaseAllReasonHandledFingerprints"),
                    firebaseAllReasonHandled, true);
            loadFirebaseAttempts(object.optJSONArray("firebaseAllReasonSdkAttempts"));
            loadIds(object.optJSONArray("legacyUploadedEpisodeIds"), legacyEpisodeIds, false);
            // A fingerprint that is both handled and pending keeps only its handled mark.
            firebaseAttempts.keySet().removeAll(firebaseAllReasonHandled);
            trimToSize(legacyEpisodeIds, MAX_EPISODE_IDS);
        } catch (Throwable throwable) {
            indexHealthy = false;
            legacyClassifierHandled.clear();
            firebaseAllReasonHandled.clear();
            firebaseAttempts.clear();
            legacyEpisodeIds.clear();
        }
    }

    /**
     * Builds the whole index afresh from memory, with every fingerprint array sorted so that
     * identical state yields identical bytes. It returns false, and never throws, when the
     * directory can't be created, the JSON exceeds MAX_INDEX_BYTES or the write fails.
     */
    private boolean saveIndex(long updatedAtMs) {
        try {
            if (!ensureDirectory(stateDir)) {
                return false;
            }
            JSONObject object = new JSONObject();
            object.put("schemaVersion", 1);
            object.put("updatedAtMs", updatedAtMs);
            object.put(
                    "identityDomains",
                    "raw records, classifier state, Firebase all-reason state, "
                            + "and legacy episode IDs are intentionally separate"
            );

            JSONArray raw = new JSONArray();
            // rawFingerprints is written out, but loadIndex does not read it back.
            List<String> rawValues = new ArrayList<>(records.keySet());
            Collections.sort(rawValues);
            for (String value : rawValues) {
                raw.put(value);
            }
            object.put("rawFingerprints", raw);

            JSONArray legacy = new JSONArray();
            List<String> legacyValues = new ArrayList<>(legacyClassifierHandled);
            Collections.sort(legacyValues);
            for (String value : legacyValues) {
                legacy.put(value);
            }
            object.put("legacyClassifierHandledFingerprints", legacy);

            JSONArray firebase = new JSONArray();
            List<String> firebaseValues = new ArrayList<>(firebaseAllReasonHandled);
            Collections.sort(firebaseValues);
            for (String value : firebaseValues) {
                firebase.put(value);
            }
            object.put("firebaseAllReasonHandledFingerprints", firebase);

            JSONArray attempts = new JSONArray();
            List<String> attemptValues = new ArrayList<>(firebaseAttempts.keySet());
            Collections.sort(attemptValues);
            for (String value : attemptValues) {
                AttemptRecord record = firebaseAttempts.get(value);
                if (record == null) {
                    continue;
                }
                JSONObject entry = new JSONObject();
                entry.put("fingerprint", value);
                entry.put("acceptedAttempts", record.attempts);
                entry.put("lastAcceptedAtMs", record.lastAcceptedAtMs);
                attempts.put(entry);
            }
            object.put("firebaseAllReasonSdkAttempts", attempts);

            // Episode IDs keep their insertion order rather than being sorted, because trimToSize
            // relies on that order to drop the earliest.
            JSONArray episodes = new JSONArray();
            for (String value : legacyEpisodeIds) {
                episodes.put(value);
            }
            object.put("legacyUploadedEpisodeIds", episodes);

            byte[] data = object.toString().getBytes(StandardCharsets.UTF_8);
            return data.length <= MAX_INDEX_BYTES
                    && writeAtomic(new File(stateDir, INDEX_FILE_NAME), data);
        } catch (Throwable throwable) {
            return false;
        }
    }

    private static void loadIds(JSONArray array, Collection<String> target, boolean fingerprint) {
        if (array == null || target == null) {
            return;
        }
        for (int i = 0; i < array.length(); i++) {
            String value = array.optString(i, "");
            if (fingerprint ? isFingerprint(value) : isEpisodeId(value)) {
                target.add(value);
            }
        }
    }

    /**
     * Only counts from 1 to MAX_ACCEPTED_ATTEMPTS − 1 with a non-negative timestamp are kept,
     * which with a limit of 2 means exactly 1. When a fingerprint repeats, the entry with more
     * attempts wins, and on a tie the later lastAcceptedAtMs.
     */
    private void loadFirebaseAttempts(JSONArray array) {
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object == null) {
                continue;
            }
            String fingerprint = object.optString("fingerprint", "");
            int attempts = object.optInt("acceptedAttempts", 0);
            long timestamp = object.optLong("lastAcceptedAtMs", 0L);
            if (!isFingerprint(fingerprint)
                    || attempts <= 0
                    || attempts >= MAX_ACCEPTED_ATTEMPTS
                    || timestamp < 0L) {
                continue;
            }
            AttemptRecord existing = firebaseAttempts.get(fingerprint);
            if (existing != null
                    && (attempts < existing.attempts
                    || (attempts == existing.attempts
                    && timestamp <= existing.lastAcceptedAtMs))) {
                continue;
            }
            firebaseAttempts.put(fingerprint, new AttemptRecord(attempts, timestamp));
        }
    }

    /**
     * Measures the record files on disk for the in-memory records; a record whose file is missing
     * contributes 0.
     */
    private long totalRecordBytes() {
        long total = 0L;
        for (ExitInfoRecord record : records.values()) {
            File file = recordFileFor(record);
            if (file.isFile()) {
                total += Math.max(0L, file.length());
            }
        }
        return total;
    }

    /**
     * Counts every artifact_ file in the directory, referenced or not, except .tmp files.
     */
    private long totalArtifactBytes() {
        long total = 0L;
        File[] files = listFilesSafe(ledgerDir);
        for (File file : files) {
            if (!file.isFile() || !file.getName().startsWith(ARTIFACT_PREFIX)
                    || file.getName().endsWith(".tmp")) {
                continue;
            }
            total += Math.max(0L, file.length());
        }
        return total;
    }

    /**
     * Evicts the oldest artifacts first, ordered by timestamp then fingerprint, until the total is
     * within maxArtifactBytes. Each eviction deletes the file and rewrites the record via
     * withoutTrace, so the record itself survives.
     */
    private void evictOversizedArtifacts(PruneStats stats) {
        List<ExitInfoRecord> artifacts = new ArrayList<>();
        for (ExitInfoRecord record : records.values()) {
            if ("AVAILABLE".equals(record.trace.state) && !record.trace.artifactFile.isEmpty()) {
                artifacts.add(record);
            }
        }
        Collections.sort(
                artifacts,
                Comparator.comparingLong((ExitInfoRecord r) -> getTimestamp(r))
                        .thenComparing(r -> getFingerprint(r))
        );

        long total = totalArtifactBytes();
        for (int i = 0; total > maxArtifactBytes && i < artifacts.size(); i++) {
            ExitInfoRecord current = artifacts.get(i);
            File artifact = new File(ledgerDir, current.trace.artifactFile);
            long length = artifact.isFile() ? artifact.length() : 0L;
            // When an existing artifact can't be deleted, its record is left untouched and the
            // loop moves on to the next one.
            if (artifact.isFile() && !artifact.delete()) {
                continue;
            }
            ExitInfoRecord withoutTrace = current.withoutTrace();
            try {
                byte[] data = withoutTrace.toJson().toString().getBytes(StandardCharsets.UTF_8);
                // The running total and the eviction count drop only once the rewritten record is
                // on disk.
                if (writeAtomic(recordFileFor(withoutTrace), data)) {
                    records.put(withoutTrace.exitFingerprint, withoutTrace);
                    total = Math.max(0L, total - length);
                    stats.artifactEvictedCount += 1;
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Live artifact names come from the traces of in-memory records. A second pass takes the
     * fingerprint from every exit_*.json file on disk, loaded or not, and also keeps any artifact
     * named artifact_<that fingerprint> followed by a dot.
     */
    private void deleteOrphanArtifacts() {
        Set<String> live = new HashSet<>();
        Set<String> liveEpisodeIds = new HashSet<>();
        for (ExitInfoRecord record : records.values()) {
            if (!record.trace.artifactFile.isEmpty()) {
                live.add(record.trace.artifactFile);
            }
        }
        for (File record : listFilesSafe(ledgerDir)) {
            String episodeId = episodeIdFromFile(record);
            if (!episodeId.isEmpty()) {
                liveEpisodeIds.add(episodeId);
            }
        }
        for (File file : listFilesSafe(ledgerDir)) {
            if (file.isFile()
                    && file.getName().startsWith(ARTIFACT_PREFIX)
                    && !file.getName().endsWith(".tmp")
                    && !live.contains(file.getName())
                    && !artifactBelongsToAny(file.getName(), liveEpisodeIds)) {
                // Deletion is best effort, and its result is not checked.
                file.delete();
            }
        }
    }

    private static void deleteFile(File file) {
        if (file != null && file.isFile()) {
            file.delete();
        }
    }

    /**
     * Removes every regular file ending in .tmp in the directory; a null or unreadable directory
     * yields nothing to delete.
     */
    private static void deleteTempFiles(File directory) {
        for (File file : listFilesSafe(directory)) {
            if (file.isFile() && file.getName().endsWith(".tmp")) {
                file.delete();
            }
        }
    }

    /**
     * Orders oldest first by timestamp, then pid, then fingerprint, on a copy so the map keeps its
     * own order.
     */
    private List<ExitInfoRecord> sortedRecords() {
        List<ExitInfoRecord> result = new ArrayList<>(records.values());
        sortOldestFirst(result);
        return result;
    }

    private File recordFileFor(ExitInfoRecord record) {
        return new File(ledgerDir, recordFileName(record));
    }

    /**
     * Negative timestamps clamp to 0: timestamp 1500 with fingerprint F gives exit_1500_F.json,
     * while −5 gives exit_0_F.json.
     */
    private static String recordFileName(ExitInfoRecord record) {
        long timestamp = Math.max(0L, record.timestampMs);
        return RECORD_PREFIX
                + timestamp
                + "_"
                + record.exitFingerprint
                + ".json";
    }

    /**
     * Returns the text between the last underscore and .json of an exit_*.json file when it is a
     * 32-character hex fingerprint, otherwise an empty string; for exit_1500_F.json that is F.
     */
    private static String episodeIdFromFile(File file) {
        if (file == null || !file.isFile()) {
            return "";
        }
        String name = file.getName();
        if (!name.startsWith(RECORD_PREFIX) || !name.endsWith(".json")) {
            return "";
        }
        int underscore = name.lastIndexOf('_');
        int end = name.length() - ".json".length();
        if (underscore < 0 || underscore + 1 >= end) {
            return "";
        }
        String value = name.substring(underscore + 1, end);
        return isFingerprint(value) ? value : "";
    }

    /**
     * Matches artifact_<id> followed by a dot, so an artifact whose suffix starts with a dot is
     * tied to that id.
     */
    private static boolean artifactBelongsToAny(
            String artifactName,
            Set<String> episodeIds
    ) {
        if (artifactName == null || episodeIds == null) {
            return false;
        }
        for (String episodeId : episodeIds) {
            if (artifactName.startsWith(ARTIFACT_PREFIX + episodeId + ".")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The record file is deleted before any state changes; if it exists and can't be deleted,
     * nothing changes and false is returned. Deleting the artifact is best effort. All four state
     * collections then drop the fingerprint.
     */
    private boolean removeRecord(ExitInfoRecord record) {
        if (record == null || !records.containsKey(record.exitFingerprint)) {
            return false;
        }
        File file = recordFileFor(record);
        if (file.isFile() && !file.delete()) {
            return false;
        }
        if (!record.trace.artifactFile.isEmpty()) {
            File artifact = new File(ledgerDir, record.trace.artifactFile);
            if (artifact.isFile()) {
                artifact.delete();
            }
        }
        records.remove(record.exitFingerprint);
        legacyClassifierHandled.remove(record.exitFingerprint);
        firebaseAllReasonHandled.remove(record.exitFingerprint);
        firebaseAttempts.remove(record.exitFingerprint);
        return true;
    }

    /**
     * An eligible record paired with the 1-based attempt number it would count as in markAccepted.
     */
    static final class ListedRecord {
        final ExitInfoRecord record;
        final int attemptNumber;

        ListedRecord(ExitInfoRecord record, int attemptNumber) {
            this.record = record;
            this.attemptNumber = attemptNumber;
        }
    }

    /**
     * Artifact bytes to store. When gzipped is set they are compressed as they are written, so the
     * file size can differ from payload.length.
     */
    static final class ArtifactPayload {
        final byte[] payload;
        final long durationMs;
        final boolean complete;
        final String sha256;
        final long timestampMs;
        final String fileSuffix;
        final String contentType;
        final boolean gzipped;

        ArtifactPayload(
                byte[] payload,
                long durationMs,
                boolean complete,
                String sha256,
                long timestampMs,
                String fileSuffix,
                String contentType,
                boolean gzipped
        ) {
            this.payload = payload;
            this.durationMs = durationMs;
            this.complete = complete;
            this.sha256 = sha256;
            this.timestampMs = timestampMs;
            this.fileSuffix = fileSuffix;
            this.contentType = contentType;
            this.gzipped = gzipped;
        }
    }

    /**
     * Outcome of storeRecord. On success created and updated are opposite, and a failure carries
     * only an error code.
     */
    static final class WriteResult {
        final boolean success;
        final boolean created;
        final boolean updated;
        final boolean reusable;
        final String error;

        WriteResult(
                boolean success,
                boolean created,
                boolean updated,
                boolean reusable,
                String error
        ) {
            this.success = success;
            this.created = created;
            this.updated = updated;
            this.reusable = reusable;
            this.error = error;
        }

        static WriteResult failure(String error) {
            return new WriteResult(false, false, false, false, error);
        }
    }

    /**
     * Exactly 32 characters from 0-9 and a-f; uppercase letters are rejected.
     */
    private static boolean isFingerprint(String value) {
        return isHexInRange(value, 32, 32);
    }

    private static boolean isEpisodeId(String value) {
        return isHexInRange(value, 16, 32);
    }

    /**
     * Accepts only lowercase hex whose length lies within [minimum, maximum]; null and strings
     * that are too short or too long are rejected.
     */
    private static boolean isHexInRange(
            String value,
            int minimum,
            int maximum
    ) {
        if (value == null || value.length() < minimum || value.length() > maximum) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            char character = value.charAt(i);
            boolean digit = character >= '0' && character <= '9';
            boolean lower = character >= 'a' && character <= 'f';
            if (!digit && !lower) {
                return false;
            }
        }
        return true;
    }

    /**
     * True if the directory already exists or could be created together with its parents.
     */
    private static boolean ensureDirectory(File directory) {
        return directory != null && (directory.exists() && directory.isDirectory() || directory.mkdirs());
    }

    /**
     * Rejects empty files and files longer than maxBytes up front, then counts bytes while reading
     * in case the file grows after the length check.
     */
    private static byte[] readBounded(File file, int maxBytes) throws Exception {
        long length = file.length();
        if (length <= 0L || length > maxBytes) {
            throw new IllegalArgumentException("invalid file length=" + length);
        }
        FileInputStream input = new FileInputStream(file);
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream((int) length);
            byte[] buffer = new byte[8192];
            int read;
            int total = 0;
            while ((read = input.read(buffer)) != -1) {
                total += read;
                if (total > maxBytes) {
                    throw new IllegalArgumentException("file exceeds limit");
                }
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        } finally {
            input.close();
        }
    }

    /**
     * Writes to the artifact name plus .tmp in the ledger directory, then renames it onto the
     * target, so the final name never shows a partly written artifact. Returns false on any
     * failure, and the temp file is removed either way.
     */
    private boolean writeArtifact(File target, ArtifactPayload payload) {
        if (target == null || payload == null || payload.payload == null
                || !ensureDirectory(ledgerDir)) {
            return false;
        }
        File temporary = new File(ledgerDir, target.getName() + ".tmp");
        try {
            FileOutputStream fileOutput = new FileOutputStream(temporary);
            OutputStream output = null;
            try {
                // finish writes the gzip trailer into fileOutput before the flush and optional
                // sync below, so the synced bytes hold the full gzip stream.
                if (payload.gzipped) {
                    output = new GZIPOutputStream(fileOutput);
                    output.write(payload.payload);
                    ((GZIPOutputStream) output).finish();
                } else {
                    fileOutput.write(payload.payload);
                }
                fileOutput.flush();
                if (syncWrites) {
                    fileOutput.getFD().sync();
                }
            } finally {
                // Closing the gzip stream also closes the underlying file stream, so only one of
                // the two is closed.
                if (output != null) {
                    output.close();
                } else {
                    fileOutput.close();
                }
            }
            moveAtomically(temporary, target);
            return target.isFile();
        } catch (Throwable throwable) {
            if (temporary.exists()) {
                temporary.delete();
            }
            return false;
        } finally {
            if (temporary.exists()) {
                temporary.delete();
            }
        }
    }

    /**
     * Uses the same temp-then-rename pattern for records and the index, so the target is replaced
     * only after all the data has been written, and synced when syncWrites is set. Empty data is
     * refused.
     */
    private boolean writeAtomic(File target, byte[] data) {
        if (target == null || data == null || data.length == 0 || !ensureDirectory(target.getParentFile())) {
            return false;
        }
        File temporary = new File(target.getParentFile(), target.getName() + ".tmp");
        try {
            FileOutputStream output = new FileOutputStream(temporary);
            try {
                output.write(data);
                output.flush();
                if (syncWrites) {
                    output.getFD().sync();
                }
            } finally {
                output.close();
            }
            moveAtomically(temporary, target);
            return target.isFile();
        } catch (Throwable throwable) {
            return false;
        } finally {
            if (temporary.exists()) {
                temporary.delete();
            }
        }
    }

    /**
     * Tries an atomic replacing move first; if that throws, falls back to a plain replacing move.
     */
    private static void moveAtomically(File source, File target) throws Exception {
        try {
            Files.move(
                    source.toPath(),
                    target.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING
            );
        } catch (Throwable ignored) {
            Files.move(
                    source.toPath(),
                    target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING
            );
        }
    }

    /**
     * Returns an empty array when the directory is null, missing or unreadable, or when listing
     * throws, so callers can loop without checks.
     */
    private static File[] listFilesSafe(File directory) {
        try {
            File[] files = directory != null ? directory.listFiles() : null;
            return files != null ? files : new File[0];
        } catch (Throwable throwable) {
            return new File[0];
        }
    }

    private static void sortOldestFirst(List<ExitInfoRecord> records) {
        Collections.sort(
                records,
                Comparator.comparingLong(
                        (ExitInfoRecord record) -> getTimestampKey(record)
                )
                        .thenComparingInt(record -> getSequence(record))
                        .thenComparing(record -> getFingerprintKey(record))
        );
    }

    /**
     * reversed() applies to the whole chain, so all three keys descend: newest timestamp first,
     * then higher pid, then larger fingerprint.
     */
    private static void sortNewestFirst(List<ExitInfoRecord> records) {
        Collections.sort(
                records,
                Comparator.comparingLong(
                        (ExitInfoRecord record) -> getTimestampOrder(record)
                )
                        .thenComparingInt(record -> getSequenceOrder(record))
                        .thenComparing(record -> getFingerprintOrder(record))
                        .reversed()
        );
    }

    private static long getTimestamp(ExitInfoRecord record) {
        return record.timestampMs;
    }

    private static String getFingerprint(ExitInfoRecord record) {
        return record.exitFingerprint;
    }

    private static long getTimestampKey(ExitInfoRecord record) {
        return record.timestampMs;
    }

    private static int getSequence(ExitInfoRecord record) {
        return record.pid;
    }

    private static String getFingerprintKey(ExitInfoRecord record) {
        return record.exitFingerprint;
    }

    private static long getTimestampOrder(ExitInfoRecord record) {
        return record.timestampMs;
    }

    private static int getSequenceOrder(ExitInfoRecord record) {
        return record.pid;
    }

    private static String getFingerprintOrder(ExitInfoRecord record) {
        return record.exitFingerprint;
    }

    /**
     * Key extractors for listEntries, reading the same timestamp, pid and fingerprint as the
     * record comparators.
     */
    private static long getEntryTimestamp(ListedRecord listedRecord) {
        return listedRecord.record.timestampMs;
    }

    private static int getEntrySequence(ListedRecord listedRecord) {
        return listedRecord.record.pid;
    }

    private static String getEntryFingerprint(ListedRecord listedRecord) {
        return listedRecord.record.exitFingerprint;
    }

    /**
     * Drops from the front of the iteration order, which for a LinkedHashSet is the earliest
     * inserted.
     */
    private static <T> void trimToSize(LinkedHashSet<T> values, int maximum) {
        while (values.size() > maximum) {
            Iterator<T> iterator = values.iterator();
            iterator.next();
            iterator.remove();
        }
    }

    /**
     * Returns the path only; the file may not exist yet.
     */
    File indexFile() {
        return new File(stateDir, INDEX_FILE_NAME);
    }

    File getLedgerDir() {
        return ledgerDir;
    }
}
