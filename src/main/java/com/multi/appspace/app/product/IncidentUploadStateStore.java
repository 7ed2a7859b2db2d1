/*
 * Keeps a per-incident record of SDK upload attempts for two channels in one JSON file under the
 * app's files directory, so an incident is offered to each channel at most MAX_ATTEMPTS times.
 * recordAttempt and recordResult each hold a class-wide lock while they read and validate the
 * whole document, change one entry, prune old entries and write the file back through a temporary
 * file. recordAttempt must come before recordResult, because recordResult rejects a channel with
 * no counted attempt. readSummary counts the entries by state for a one-line report. If the file
 * fails validation it is reported as CORRUPT, and these methods leave it unchanged.
 */
package com.multi.appspace.app.product;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

final class IncidentUploadStateStore {
    static final int SCHEMA_VERSION = 1;
    /**
     * Limit per incident and per channel: with 2 attempts stored, the next recordAttempt marks the
     * channel EXHAUSTED instead of returning READY.
     */
    static final int MAX_ATTEMPTS = 2;
    static final String STATE_NEVER_ATTEMPTED = "NEVER_ATTEMPTED";
    static final String STATE_SDK_CALL_IN_FLIGHT = "SDK_CALL_IN_FLIGHT";
    static final String STATE_RETRY_PENDING = "RETRY_PENDING";
    static final String STATE_SDK_ACCEPTED = "SDK_ACCEPTED";
    static final String STATE_EXHAUSTED = "EXHAUSTED";
    /**
     * 90 days in milliseconds; pruning drops any entry whose lastTouchedAtMs is older than now
     * minus this span.
     */
    static final long RETENTION_MS = 90L * 24L * 60L * 60L * 1000L;
    /**
     * readState rejects a document with more entries than this, which is why every write that can
     * add an entry prunes down to this count first.
     */
    static final int MAX_ENTRIES = 256;
    /**
     * The same cap is applied when reading and when writing, so any file that was written can also
     * be read back.
     */
    static final int MAX_FILE_BYTES = 256 * 1024;
    private static final String STATE_DIR_NAME = "state";
    private static final String FILE_NAME = "incident_upload.json";
    private static final String RECORD_TYPE = "diagnostic_incident_upload_state";
    /**
     * Static, so every instance in the process shares one lock and their read-modify-write cycles
     * cannot interleave.
     */
    private static final Object LOCK = new Object();

    enum UploadChannel {
        ANALYTICS("analytics"),
        CRASHLYTICS("crashlytics");

        /**
         * Prefix for the per-channel JSON keys, e.g. "analytics" gives analyticsState,
         * analyticsAttempts and analyticsLastAttemptAtMs.
         */
        final String wireName;

        UploadChannel(String wireName) {
            this.wireName = wireName;
        }
    }

    enum AttemptStatus {
        READY,
        ALREADY_ACCEPTED,
        EXHAUSTED,
        INVALID,
        STATE_UNAVAILABLE
    }

    /**
     * attempts holds the new count for READY, the stored count for ALREADY_ACCEPTED or EXHAUSTED,
     * and 0 when state could not be read or written; reason is never null.
     */
    static final class AttemptResult {
        final AttemptStatus status;
        final int attempts;
        final String reason;

        AttemptResult(AttemptStatus status, int attempts, String reason) {
            this.status = status;
            this.attempts = attempts;
            this.reason = reason == null ? "" : reason;
        }

        boolean isReady() {
            return status == AttemptStatus.READY;
        }
    }

    /**
     * Filled by readSummary; retryPending and exhausted count an entry once even when both
     * channels match.
     */
    static final class StateSummary {
        String state;
        int records;
        int actionableSeen;
        int analyticsSdkAccepted;
        int crashlyticsSdkAccepted;
        int retryPending;
        int exhausted;

        StateSummary(String state) {
            this.state = state == null ? "UNAVAILABLE" : state;
        }

        String format() {
            return "state=" + state
                    + " records=" + records
                    + " actionableSeen=" + actionableSeen
                    + " analyticsSdkAccepted=" + analyticsSdkAccepted
                    + " crashlyticsSdkAccepted=" + crashlyticsSdkAccepted
                    + " retryPending=" + retryPending
                    + " exhausted=" + exhausted
                    + " semantics=SDK_ACCEPTED_NOT_BACKEND_ACK";
        }
    }

    /**
     * When ok is false, document is null and state is CORRUPT; a successful read has state ABSENT
     * or OK.
     */
    private static final class ReadResult {
        final boolean ok;
        final String state;
        final JSONObject document;

        ReadResult(boolean ok, String state, JSONObject document) {
            this.ok = ok;
            this.state = state;
            this.document = document;
        }
    }

    /**
     * Key and last-touch time pairs that pruneEntries sorts to find the oldest entries.
     */
    private static final class EntryTimestamp {
        final String key;
        final long lastTouchedMs;

        EntryTimestamp(String key, long lastTouchedMs) {
            this.key = key;
            this.lastTouchedMs = lastTouchedMs;
        }
    }

    private final File file;
    private final boolean syncWrites;

    IncidentUploadStateStore(Context context) {
        Context appContext = context.getApplicationContext();
        // Uses the given context when there is no application context, so the same directory is
        // still resolved.
        this.file = resolveStateFile((appContext != null ? appContext : context).getFilesDir());
        this.syncWrites = true;
    }

    /**
     * Lets the caller choose the base directory and turn off the fsync in writeState.
     */
    IncidentUploadStateStore(File filesDir, boolean syncWrites) {
        this.file = resolveStateFile(filesDir);
        this.syncWrites = syncWrites;
    }

    static String describe(Context context) {
        if (context == null) {
            return "state=UNAVAILABLE reason=missing_context";
        }
        return new IncidentUploadStateStore(context).readSummary().format();
    }

    File getFile() {
        return file;
    }

    AttemptResult recordAttempt(String incidentKey, UploadChannel channel, boolean actionable, long nowMs) {
        // The key must be exactly 24 lowercase hex characters, and nowMs must be positive because
        // validation rejects entries whose timestamps are zero or below.
        if (!isValidEntryKey(incidentKey) || channel == null || nowMs <= 0) {
            return new AttemptResult(AttemptStatus.INVALID, 0, "INVALID_INPUT");
        }
        synchronized (LOCK) {
            ReadResult read = readState();
            if (!read.ok) {
                return new AttemptResult(AttemptStatus.STATE_UNAVAILABLE, 0, read.state);
            }
            try {
                // Safe after a successful read: a valid document and the empty document both
                // contain an entries object.
                JSONObject entries = read.document.getJSONObject("entries");
                JSONObject entry = entries.optJSONObject(incidentKey);
                if (entry == null) {
                    entry = newEntry(nowMs);
                    entries.put(incidentKey, entry);
                }
                // Once set, actionableSeen stays true; a later call passing false does not clear
                // it.
                entry.put("actionableSeen", entry.optBoolean("actionableSeen", false) || actionable);
                String stateKey = channel.wireName + "State";
                String attemptsKey = channel.wireName + "Attempts";
                String currentState = entry.optString(stateKey, STATE_NEVER_ATTEMPTED);
                int attempts = entry.optInt(attemptsKey, 0);
                // An accepted channel is never counted again; this returns without writing
                // anything.
                if (STATE_SDK_ACCEPTED.equals(currentState)) {
                    return new AttemptResult(AttemptStatus.ALREADY_ACCEPTED, attempts, currentState);
                }
                // Example: with analyticsAttempts at 2, the call stores EXHAUSTED and writes
                // without pruning, and the count stays at 2.
                if (attempts >= MAX_ATTEMPTS) {
                    entry.put(stateKey, STATE_EXHAUSTED);
                    entry.put("lastTouchedAtMs", nowMs);
                    if (writeState(read.document, nowMs)) {
                        return new AttemptResult(AttemptStatus.EXHAUSTED, attempts, STATE_EXHAUSTED);
                    }
                    return new AttemptResult(AttemptStatus.STATE_UNAVAILABLE, attempts, "EXHAUSTED_STATE_WRITE_FAILED");
                }
                // Example: 0 becomes 1, and the channel shows SDK_CALL_IN_FLIGHT until
                // recordResult stores an outcome.
                int nextAttempts = attempts + 1;
                entry.put(attemptsKey, nextAttempts);
                entry.put(stateKey, STATE_SDK_CALL_IN_FLIGHT);
                entry.put(channel.wireName + "LastAttemptAtMs", nowMs);
                entry.put("lastTouchedAtMs", nowMs);
                // Pruning before the write keeps the entry count within MAX_ENTRIES; a larger file
                // would be rejected as corrupt on the next read. The entry touched here has the
                // newest timestamp, so the over-cap step removes it last.
                pruneEntries(read.document, nowMs);
                if (!writeState(read.document, nowMs)) {
                    // Reports 0 attempts because the incremented count was not saved.
                    return new AttemptResult(AttemptStatus.STATE_UNAVAILABLE, 0, "ATTEMPT_STATE_WRITE_FAILED");
                }
                return new AttemptResult(AttemptStatus.READY, nextAttempts, STATE_SDK_CALL_IN_FLIGHT);
            } catch (Throwable ignored) {
                return new AttemptResult(AttemptStatus.STATE_UNAVAILABLE, 0, "ATTEMPT_STATE_BUILD_FAILED");
            }
        }
    }

    boolean recordResult(String incidentKey, UploadChannel channel, boolean sdkAccepted, long nowMs) {
        if (!isValidEntryKey(incidentKey) || channel == null || nowMs <= 0) {
            return false;
        }
        synchronized (LOCK) {
            ReadResult read = readState();
            if (!read.ok) {
                return false;
            }
            try {
                JSONObject entries = read.document.getJSONObject("entries");
                JSONObject entry = entries.optJSONObject(incidentKey);
                if (entry == null) {
                    return false;
                }
                String stateKey = channel.wireName + "State";
                int attempts = entry.optInt(channel.wireName + "Attempts", 0);
                // A result is only accepted after recordAttempt has counted at least one attempt
                // for this channel.
                if (attempts <= 0 || attempts > MAX_ATTEMPTS) {
                    return false;
                }
                // The current state is not checked, so a second result for the same attempt
                // replaces the first.
                String nextState;
                if (sdkAccepted) {
                    nextState = STATE_SDK_ACCEPTED;
                    entry.put(channel.wireName + "SdkAcceptedAtMs", nowMs);
                } else {
                    // Example: a failure after attempt 1 gives RETRY_PENDING, and a failure after
                    // attempt 2 gives EXHAUSTED.
                    nextState = attempts >= MAX_ATTEMPTS ? STATE_EXHAUSTED : STATE_RETRY_PENDING;
                }
                entry.put(stateKey, nextState);
                entry.put("lastTouchedAtMs", nowMs);
                pruneEntries(read.document, nowMs);
                return writeState(read.document, nowMs);
            } catch (Throwable ignored) {
                return false;
            }
        }
    }

    /**
     * An absent file gives state ABSENT with all counts zero; an unreadable file gives CORRUPT
     * with zero counts.
     */
    StateSummary readSummary() {
        synchronized (LOCK) {
            ReadResult read = readState();
            StateSummary summary = new StateSummary(read.state);
            if (!read.ok) {
                return summary;
            }
            JSONObject entries = read.document.optJSONObject("entries");
            if (entries == null) {
                summary.state = "CORRUPT";
                return summary;
            }
            Iterator<String> keys = entries.keys();
            while (keys.hasNext()) {
                JSONObject entry = entries.optJSONObject(keys.next());
                if (entry == null) {
                    continue;
                }
                summary.records++;
                if (entry.optBoolean("actionableSeen", false)) {
                    summary.actionableSeen++;
                }
                String analyticsState = entry.optString("analyticsState", STATE_NEVER_ATTEMPTED);
                String crashlyticsState = entry.optString("crashlyticsState", STATE_NEVER_ATTEMPTED);
                if (STATE_SDK_ACCEPTED.equals(analyticsState)) {
                    summary.analyticsSdkAccepted++;
                }
                if (STATE_SDK_ACCEPTED.equals(crashlyticsState)) {
                    summary.crashlyticsSdkAccepted++;
                }
                // A call still in flight is counted together with pending retries.
                if (STATE_RETRY_PENDING.equals(analyticsState)
                        || STATE_SDK_CALL_IN_FLIGHT.equals(analyticsState)
                        || STATE_RETRY_PENDING.equals(crashlyticsState)
                        || STATE_SDK_CALL_IN_FLIGHT.equals(crashlyticsState)) {
                    summary.retryPending++;
                }
                if (STATE_EXHAUSTED.equals(analyticsState) || STATE_EXHAUSTED.equals(crashlyticsState)) {
                    summary.exhausted++;
                }
            }
            return summary;
        }
    }

    private static boolean isValidEntryKey(String incidentKey) {
        // matches requires the whole string to match, so longer keys or uppercase hex are
        // rejected.
        return incidentKey != null && incidentKey.matches("[a-f0-9]{24}");
    }

    private static boolean isKnownState(String state) {
        return STATE_NEVER_ATTEMPTED.equals(state)
                || STATE_SDK_CALL_IN_FLIGHT.equals(state)
                || STATE_RETRY_PENDING.equals(state)
                || STATE_SDK_ACCEPTED.equals(state)
                || STATE_EXHAUSTED.equals(state);
    }

    /**
     * An attempts key that is missing reads as -1 and fails. NEVER_ATTEMPTED requires exactly 0
     * attempts, and every other known state requires 1 to MAX_ATTEMPTS.
     */
    private static boolean isValidChannelState(JSONObject entry, UploadChannel channel) {
        int attempts = entry.optInt(channel.wireName + "Attempts", -1);
        String state = entry.optString(channel.wireName + "State", "");
        if (attempts < 0 || attempts > MAX_ATTEMPTS || !isKnownState(state)) {
            return false;
        }
        if (STATE_NEVER_ATTEMPTED.equals(state)) {
            return attempts == 0;
        }
        return attempts > 0;
    }

    /**
     * One bad entry makes the whole document invalid, and readState then reports CORRUPT.
     */
    private static boolean isValidDocument(JSONObject document) {
        if (document == null
                || document.optInt("schemaVersion", -1) != SCHEMA_VERSION
                || !RECORD_TYPE.equals(document.optString("recordType", ""))) {
            return false;
        }
        JSONObject entries = document.optJSONObject("entries");
        if (entries == null || entries.length() > MAX_ENTRIES) {
            return false;
        }
        Iterator<String> keys = entries.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject entry = entries.optJSONObject(key);
            if (!isValidEntryKey(key)
                    || entry == null
                    || entry.optLong("firstSeenAtMs", 0) <= 0
                    || entry.optLong("lastTouchedAtMs", 0) <= 0
                    || !isValidChannelState(entry, UploadChannel.ANALYTICS)
                    || !isValidChannelState(entry, UploadChannel.CRASHLYTICS)) {
                return false;
            }
        }
        return true;
    }

    /**
     * updatedAtMs is 0 until writeState stamps the document.
     */
    private static JSONObject emptyDocument() {
        try {
            JSONObject document = new JSONObject();
            document.put("schemaVersion", SCHEMA_VERSION);
            document.put("recordType", RECORD_TYPE);
            document.put("updatedAtMs", 0L);
            document.put("entries", new JSONObject());
            return document;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sets every field that isValidDocument checks, so a new entry passes validation on the next
     * read.
     */
    private static JSONObject newEntry(long nowMs) throws Exception {
        JSONObject entry = new JSONObject();
        entry.put("firstSeenAtMs", nowMs);
        entry.put("lastTouchedAtMs", nowMs);
        entry.put("actionableSeen", false);
        entry.put("analyticsAttempts", 0);
        entry.put("analyticsState", STATE_NEVER_ATTEMPTED);
        entry.put("analyticsLastAttemptAtMs", 0L);
        entry.put("analyticsSdkAcceptedAtMs", 0L);
        entry.put("crashlyticsAttempts", 0);
        entry.put("crashlyticsState", STATE_NEVER_ATTEMPTED);
        entry.put("crashlyticsLastAttemptAtMs", 0L);
        entry.put("crashlyticsSdkAcceptedAtMs", 0L);
        return entry;
    }

    // Drops entries older than the retention window, then the least recently touched beyond MAX_ENTRIES.
    private static void pruneEntries(JSONObject document, long nowMs) {
        JSONObject entries = document.optJSONObject("entries");
        if (entries == null) {
            return;
        }
        // Clamped at zero: with nowMs = 100 the cutoff is 0 instead of negative, so no entry is
        // dropped by age.
        long cutoffMs = Math.max(0L, nowMs - RETENTION_MS);
        List<EntryTimestamp> records = new ArrayList<>();
        Iterator<String> keys = entries.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject entry = entries.optJSONObject(key);
            // A non-object value gets time 0, so it falls below any positive cutoff and sorts
            // first for removal when over the cap.
            long lastTouchedMs = entry == null ? 0L : entry.optLong("lastTouchedAtMs", 0L);
            records.add(new EntryTimestamp(key, lastTouchedMs));
        }
        // Loops over a copy because matching records are removed from records inside the loop.
        for (EntryTimestamp record : new ArrayList<>(records)) {
            if (record.lastTouchedMs < cutoffMs) {
                entries.remove(record.key);
                records.remove(record);
            }
        }
        // Ties on time are broken by key, so which entries are dropped does not depend on JSON key
        // order.
        records.sort(Comparator.comparingLong((EntryTimestamp v) -> v.lastTouchedMs)
                .thenComparing(v -> v.key));
        // Removes the least recently touched entries until MAX_ENTRIES remain.
        while (records.size() > MAX_ENTRIES) {
            EntryTimestamp oldest = records.remove(0);
            entries.remove(oldest.key);
        }
    }

    private static File resolveStateFile(File filesDir) {
        File diagnosticsDir = new File(filesDir, "diagnostics_v2");
        return new File(new File(diagnosticsDir, STATE_DIR_NAME), FILE_NAME);
    }

    private ReadResult readState() {
        // A missing file counts as a successful read of an empty document, so the first
        // recordAttempt creates the file.
        if (!file.exists()) {
            return new ReadResult(true, "ABSENT", emptyDocument());
        }
        // A zero-length or oversized file is CORRUPT rather than ABSENT.
        if (!file.isFile() || file.length() <= 0 || file.length() > MAX_FILE_BYTES) {
            return new ReadResult(false, "CORRUPT", null);
        }
        try (FileInputStream input = new FileInputStream(file);
             ByteArrayOutputStream output = new ByteArrayOutputStream((int) file.length())) {
            byte[] chunk = new byte[4096];
            int read;
            while ((read = input.read(chunk)) != -1) {
                // Checked again while reading in case the file grew after its length was checked.
                if (output.size() + read > MAX_FILE_BYTES) {
                    return new ReadResult(false, "CORRUPT", null);
                }
                output.write(chunk, 0, read);
            }
            // A parse failure throws and is caught below as CORRUPT.
            JSONObject document = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            if (!isValidDocument(document)) {
                return new ReadResult(false, "CORRUPT", null);
            }
            return new ReadResult(true, "OK", document);
        } catch (Throwable ignored) {
            return new ReadResult(false, "CORRUPT", null);
        }
    }

    // Writes to a temporary file first, then moves it over the state file.
    private boolean writeState(JSONObject document, long nowMs) {
        File parent = file.getParentFile();
        // Creates the diagnostics_v2/state directories on the first write.
        if (parent == null || (!parent.isDirectory() && !parent.mkdirs())) {
            return false;
        }
        // Fixed temporary name; the shared lock keeps two writers in this process from using it at
        // once.
        File temp = new File(parent, FILE_NAME + ".tmp");
        try {
            document.put("schemaVersion", SCHEMA_VERSION);
            document.put("recordType", RECORD_TYPE);
            document.put("updatedAtMs", nowMs);
            byte[] bytes = document.toString().getBytes(StandardCharsets.UTF_8);
            // An oversized document is not written; the existing file stays as it was and false is
            // returned.
            if (bytes.length <= 0 || bytes.length > MAX_FILE_BYTES) {
                return false;
            }
            try (FileOutputStream output = new FileOutputStream(temp, false)) {
                output.write(bytes);
                output.flush();
                if (syncWrites) {
                    // Syncs the bytes to storage before the rename, so the state file never points
                    // at contents that were not flushed.
                    output.getFD().sync();
                }
            }
            try {
                // Falls back to a plain replacing move when the file system rejects an atomic
                // move.
                Files.move(temp.toPath(), file.toPath(),
                        StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (Throwable ignored) {
                Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // Success also requires that the moved file passes the same size checks as readState.
            return file.isFile() && file.length() > 0 && file.length() <= MAX_FILE_BYTES;
        } catch (Throwable ignored) {
            return false;
        } finally {
            // Removes a temporary file left by a failed write; after a successful move it no
            // longer exists.
            if (temp.isFile()) {
                temp.delete();
            }
        }
    }
}
