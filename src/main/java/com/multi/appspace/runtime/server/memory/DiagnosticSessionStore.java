/*
 * Keeps diagnostic session manifests and append-only event logs as JSON files, one directory per
 * 32-character lowercase hex session id, and holds each directory under a byte budget.
 * writeManifest serializes a manifest, writes it through a temp file and a move, and names it
 * manifest.open.json while the state is non-terminal and manifest.json once terminal; it then
 * prunes. appendEvent adds one JSON line to events.jsonl after size checks. prune removes terminal
 * sessions, first by age and then oldest-first by count, while recoverOpenSessions reads back
 * sessions that have only an open manifest. The four operations above are synchronized on the
 * store instance.
 */
package com.multi.appspace.runtime.server.memory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bounded on-disk storage for diagnostic session manifests and their event logs.
 */
final class DiagnosticSessionStore {
    /**
     * Written into every record; readManifest rejects any manifest whose schemaVersion differs, so
     * such sessions are neither pruned nor recovered.
     */
    static final int schemaVersion = 2;
    static final String manifestRecordType = "diagnostic_session_manifest";
    static final String eventRecordType = "diagnostic_session_event";

    static final String sessionsDirName = "sessions";
    /**
     * A directory holding this file but no manifest.json is what listOpenSessionIds and
     * recoverOpenSessions treat as an open session.
     */
    static final String openManifestName = "manifest.open.json";
    /**
     * Only this terminal manifest is read by prune, so sessions without it are never pruned.
     */
    static final String manifestName = "manifest.json";
    static final String eventsFileName = "events.jsonl";

    static final int defaultMaxSessions = 8;
    /**
     * 14 days: 14 × 24 × 60 × 60 × 1000 = 1,209,600,000 ms.
     */
    static final long defaultRetentionMs = 14L * 24L * 60L * 60L * 1000L;
    /**
     * Per-session-directory budget of 2,097,152 bytes covering the manifest and the event log
     * together.
     */
    static final long defaultMaxBytes = 2L * 1024L * 1024L;
    /**
     * 65,536-byte cap on a serialized manifest, enforced on write and again on read.
     */
    static final int maxManifestBytes = 64 * 1024;
    static final int maxEventBytes = 16 * 1024;
    /**
     * Session and boot ids must be exactly 32 lowercase hex characters; process instance ids use
     * 24.
     */
    static final int sessionIdLength = 32;

    /**
     * Mutable session record holding paired wall-clock and elapsed-realtime timestamps; the
     * default -1 and empty values fail isValidManifest until the caller fills them in.
     */
    static final class SessionManifest {
        String sessionId = "";
        String bootSessionId = "";
        String state = "";
        String source = "";
        String guestPackageName = "";
        int guestUserId = -1;
        String launchTokenId = "";
        int writerPid = -1;
        int revision;
        long startedWallTimeMs;
        long startedElapsedRealtimeMs;
        long activatedWallTimeMs;
        long activatedElapsedRealtimeMs;
        long graceWallTimeMs;
        long graceElapsedRealtimeMs;
        long sealedWallTimeMs;
        long sealedElapsedRealtimeMs;
        long lastWallTimeMs;
        long lastElapsedRealtimeMs;
        long lastSequence;
        String endReason = "";
        int clockDiscontinuities;
        final List<String> processInstanceIds = new ArrayList<>();

        /**
         * Strings are shared, but the id list is rebuilt, so changes to the copy's list do not
         * reach the source.
         */
        SessionManifest copy() {
            SessionManifest copy = new SessionManifest();
            copy.sessionId = sessionId;
            copy.bootSessionId = bootSessionId;
            copy.state = state;
            copy.source = source;
            copy.guestPackageName = guestPackageName;
            copy.guestUserId = guestUserId;
            copy.launchTokenId = launchTokenId;
            copy.writerPid = writerPid;
            copy.revision = revision;
            copy.startedWallTimeMs = startedWallTimeMs;
            copy.startedElapsedRealtimeMs = startedElapsedRealtimeMs;
            copy.activatedWallTimeMs = activatedWallTimeMs;
            copy.activatedElapsedRealtimeMs = activatedElapsedRealtimeMs;
            copy.graceWallTimeMs = graceWallTimeMs;
            copy.graceElapsedRealtimeMs = graceElapsedRealtimeMs;
            copy.sealedWallTimeMs = sealedWallTimeMs;
            copy.sealedElapsedRealtimeMs = sealedElapsedRealtimeMs;
            copy.lastWallTimeMs = lastWallTimeMs;
            copy.lastElapsedRealtimeMs = lastElapsedRealtimeMs;
            copy.lastSequence = lastSequence;
            copy.endReason = endReason;
            copy.clockDiscontinuities = clockDiscontinuities;
            copy.processInstanceIds.addAll(processInstanceIds);
            return copy;
        }
    }

    /**
     * One line of events.jsonl; a physicalPid of -1 still passes isValidEvent.
     */
    static final class SessionEvent {
        String sessionId = "";
        String bootSessionId = "";
        String eventType = "";
        long wallTimeMs;
        long elapsedRealtimeMs;
        long sequence;
        String state = "";
        String detailCode = "";
        int physicalPid = -1;
        String processInstanceId = "";
    }

    static final class PruneResult {
        int retainedSessions;
        int prunedByRetention;
        int prunedByCount;
        /**
         * Counts terminal directories whose deletion failed during the count pass.
         */
        int deferredOpenSessions;
    }

    private final File directory;
    private final int maxSessions;
    private final long retentionMs;
    private final long maxBytes;
    private final boolean durableWrites;

    /**
     * Places sessions under appsDir/diagnostics_v2/sessions with the default limits and durable
     * manifest writes.
     */
    DiagnosticSessionStore(File appsDir) {
        this(
                new File(new File(appsDir, "diagnostics_v2"), sessionsDirName),
                defaultMaxSessions,
                defaultRetentionMs,
                defaultMaxBytes,
                true
        );
    }

    DiagnosticSessionStore(
            File directory,
            int maxSessions,
            long retentionMs,
            long maxBytes,
            boolean durableWrites
    ) {
        this.directory = directory;
        // Clamps the limits; the byte floor of 81,920 equals one maximum manifest (65,536) plus
        // one maximum event (16,384).
        this.maxSessions = Math.max(1, maxSessions);
        this.retentionMs = Math.max(1L, retentionMs);
        this.maxBytes = Math.max(80L * 1024L, maxBytes);
        // When true, the temp manifest is fsynced before the move; event appends are only flushed.
        this.durableWrites = durableWrites;
    }

    /**
     * Returns true only if the final manifest file exists after validation, the budget check, the
     * write and the pruning pass have all run.
     */
    synchronized boolean writeManifest(SessionManifest manifest) {
        if (!isValidManifest(manifest) || !ensureDirectory(directory)) return false;
        File sessionDir = sessionDir(manifest.sessionId);
        if (!ensureDirectory(sessionDir)) return false;
        // The state decides the file name, so one session moves from the open file to the terminal
        // file when its state becomes terminal.
        boolean terminal = DiagnosticSessionTracker.isTerminalState(manifest.state);
        File finalFile = new File(sessionDir, terminal ? manifestName : openManifestName);
        byte[] bytes;
        try {
            // Any serialization failure is turned into a false return, not an exception.
            bytes = manifestJson(manifest).toString().getBytes(StandardCharsets.UTF_8);
        } catch (Throwable error) {
            return false;
        }
        if (bytes.length <= 0 || bytes.length > maxManifestBytes) return false;
        // For a terminal write, the open manifest will be deleted, so it is counted as freed
        // space.
        File openFile = terminal ? new File(sessionDir, openManifestName) : null;
        // Files being replaced do not count against the budget. Example: a directory with a
        // 2,000-byte open manifest and 1,500,000 bytes of events, written as a 3,000-byte terminal
        // manifest, gives 1,502,000 − 2,000 + 3,000 = 1,503,000, which is within 2,097,152.
        if (estimateWriteSize(sessionDir, finalFile, openFile, bytes.length) > maxBytes) return false;
        if (!writeAtomically(finalFile, bytes)) return false;
        // The open file is deleted only after the terminal file is in place. A crash in between
        // leaves both files, and the listers then treat the session as terminal because
        // manifest.json exists.
        if (terminal) {
            File open = new File(sessionDir, openManifestName);
            if (open.isFile()) open.delete();
        }
        // Open sessions and the session just written are protected, so this pass never removes the
        // directory being returned on.
        Set<String> protectedIds = listOpenSessionIds();
        protectedIds.add(manifest.sessionId);
        // Retention is measured against the manifest's own last wall time rather than a fresh
        // clock read.
        prune(manifest.lastWallTimeMs, protectedIds);
        return finalFile.isFile();
    }

    /**
     * Appends one newline-terminated JSON record. The budget is the whole session directory, so a
     * large manifest leaves less room for events.
     */
    synchronized boolean appendEvent(SessionEvent event) {
        if (!isValidEvent(event) || !ensureDirectory(directory)) return false;
        File sessionDir = sessionDir(event.sessionId);
        if (!ensureDirectory(sessionDir)) return false;
        byte[] bytes;
        try {
            bytes = (eventJson(event).toString() + "\n").getBytes(StandardCharsets.UTF_8);
        } catch (Throwable error) {
            return false;
        }
        // A length of 1 would be the newline alone.
        if (bytes.length <= 1 || bytes.length > maxEventBytes) return false;
        // Example: a directory at 2,090,000 bytes with an 8,000-byte event gives 2,098,000, which
        // is over 2,097,152, so the event is dropped.
        if (totalBytes(sessionDir) + bytes.length > maxBytes) return false;
        // Append mode keeps earlier lines, and the stream is closed by try-with-resources on every
        // path.
        try (FileOutputStream stream = new FileOutputStream(new File(sessionDir, eventsFileName), true)) {
            stream.write(bytes);
            stream.flush();
            return true;
        } catch (Throwable error) {
            return false;
        }
    }

    /**
     * Deletes terminal sessions older than the retention window, then the oldest terminal sessions
     * while the directory count exceeds maxSessions. A missing or unlistable root yields an
     * all-zero result.
     */
    synchronized PruneResult prune(long nowMs, Set<String> protectedSessionIds) {
        PruneResult result = new PruneResult();
        File[] dirsArray = directory.listFiles(File::isDirectory);
        if (dirsArray == null) return result;
        // The protected set is copied, so the caller's set is never modified.
        Set<String> protectedIds = protectedSessionIds != null
                ? new HashSet<>(protectedSessionIds)
                : new HashSet<>();
        List<SessionDirEntry> terminalDirs = new ArrayList<>();
        // Clamped at zero. Example: nowMs 2,000,000,000 with the default retention gives a cutoff
        // of 790,400,000.
        long cutoff = Math.max(0L, nowMs - retentionMs);
        for (File dir : dirsArray) {
            // Non-session names and protected ids are never candidates.
            if (!isHexId(dir.getName(), sessionIdLength) || protectedIds.contains(dir.getName())) {
                continue;
            }
            SessionManifest manifest = readManifest(new File(dir, manifestName));
            // Open sessions and unreadable terminal manifests are skipped here but still counted
            // by countSessionDirs, so the final count can stay above maxSessions.
            if (manifest == null || !DiagnosticSessionTracker.isTerminalState(manifest.state)) continue;
            // Age is the later of the manifest's last wall time and the directory mtime, so a
            // recent append delays pruning.
            long modified = Math.max(manifest.lastWallTimeMs, dir.lastModified());
            terminalDirs.add(new SessionDirEntry(dir, modified));
        }
        // Oldest first, with the directory name as a tie-break so the order is deterministic.
        terminalDirs.sort(Comparator.comparingLong(DiagnosticSessionStore::getLastModified)
                .thenComparing(DiagnosticSessionStore::getDirName));
        // Iterates over a copy because matching entries are removed from terminalDirs inside the
        // loop.
        for (SessionDirEntry entry : new ArrayList<>(terminalDirs)) {
            if (entry.lastModified < cutoff && deleteSessionDir(entry.dir)) {
                terminalDirs.remove(entry);
                result.prunedByRetention++;
            }
        }
        // Counts every session directory, including open and protected ones, not just the
        // candidates.
        int count = countSessionDirs();
        // Stops once no terminal candidates remain, even if the count is still over the limit.
        while (count > maxSessions && !terminalDirs.isEmpty()) {
            SessionDirEntry oldest = terminalDirs.remove(0);
            if (deleteSessionDir(oldest.dir)) {
                count--;
                result.prunedByCount++;
            } else {
                result.deferredOpenSessions++;
            }
        }
        result.retainedSessions = countSessionDirs();
        return result;
    }

    /**
     * Lists sessions that have an open manifest and no terminal one, inspecting at most the 32
     * most recently modified. Results are returned ordered by start time.
     */
    synchronized List<SessionManifest> recoverOpenSessions() {
        List<SessionManifest> open = new ArrayList<>();
        File[] dirs = directory.listFiles(File::isDirectory);
        if (dirs == null) return open;
        List<File> candidates = new ArrayList<>();
        for (File dir : dirs) {
            if (isHexId(dir.getName(), sessionIdLength)
                    && new File(dir, openManifestName).isFile()
                    && !new File(dir, manifestName).isFile()) {
                candidates.add(dir);
            }
        }
        // Newest first, so the 32-entry cap keeps the most recent candidates.
        candidates.sort(Comparator.comparingLong(File::lastModified).reversed());
        int inspected = 0;
        for (File dir : candidates) {
            if (inspected++ >= 32) break;
            SessionManifest manifest = readManifest(new File(dir, openManifestName));
            // The directory name must match the stored id, so a manifest copied into another
            // directory is ignored.
            if (manifest != null
                    && dir.getName().equals(manifest.sessionId)
                    && !DiagnosticSessionTracker.isTerminalState(manifest.state)) {
                open.add(manifest);
            }
        }
        // The session id breaks ties between equal start times.
        open.sort(Comparator.comparingLong(DiagnosticSessionStore::getStartedWallTimeMs)
                .thenComparing(DiagnosticSessionStore::getSessionId));
        return open;
    }

    /**
     * Not synchronized; it only returns the final field.
     */
    File getDirectory() {
        return directory;
    }

    private File sessionDir(String sessionId) {
        return new File(directory, sessionId);
    }

    /**
     * Free-text fields are truncated and stripped of tabs and line breaks. Ids are written as-is
     * because isValidManifest has already checked them, and invalid process ids are dropped.
     */
    private JSONObject manifestJson(SessionManifest manifest) throws Exception {
        JSONObject object = new JSONObject();
        object.put("schemaVersion", schemaVersion);
        object.put("recordType", manifestRecordType);
        object.put("sessionId", manifest.sessionId);
        object.put("bootSessionId", manifest.bootSessionId);
        object.put("state", manifest.state);
        object.put("source", sanitizeField(manifest.source, 64));
        object.put("guestPackageName", sanitizeField(manifest.guestPackageName, 256));
        object.put("guestUserId", manifest.guestUserId);
        object.put("launchTokenId", sanitizeField(manifest.launchTokenId, 24));
        object.put("writerPid", manifest.writerPid);
        object.put("revision", manifest.revision);
        object.put("startedWallTimeMs", manifest.startedWallTimeMs);
        object.put("startedElapsedRealtimeMs", manifest.startedElapsedRealtimeMs);
        object.put("activatedWallTimeMs", manifest.activatedWallTimeMs);
        object.put("activatedElapsedRealtimeMs", manifest.activatedElapsedRealtimeMs);
        object.put("graceWallTimeMs", manifest.graceWallTimeMs);
        object.put("graceElapsedRealtimeMs", manifest.graceElapsedRealtimeMs);
        object.put("sealedWallTimeMs", manifest.sealedWallTimeMs);
        object.put("sealedElapsedRealtimeMs", manifest.sealedElapsedRealtimeMs);
        object.put("lastWallTimeMs", manifest.lastWallTimeMs);
        object.put("lastElapsedRealtimeMs", manifest.lastElapsedRealtimeMs);
        object.put("lastSequence", manifest.lastSequence);
        object.put("endReason", sanitizeField(manifest.endReason, 128));
        object.put("clockDiscontinuities", manifest.clockDiscontinuities);
        JSONArray processIds = new JSONArray();
        for (String id : manifest.processInstanceIds) {
            if (isHexId(id, 24)) processIds.put(id);
        }
        object.put("processInstanceIds", processIds);
        // Written as a constant false in every manifest.
        object.put("accountIdentityStored", false);
        return object;
    }

    /**
     * Unlike the manifest, event state is sanitized as text, and an invalid process id becomes an
     * empty string instead of failing the write.
     */
    private JSONObject eventJson(SessionEvent event) throws Exception {
        JSONObject object = new JSONObject();
        object.put("schemaVersion", schemaVersion);
        object.put("recordType", eventRecordType);
        object.put("sessionId", event.sessionId);
        object.put("bootSessionId", event.bootSessionId);
        object.put("eventType", sanitizeField(event.eventType, 96));
        object.put("wallTimeMs", event.wallTimeMs);
        object.put("elapsedRealtimeMs", event.elapsedRealtimeMs);
        object.put("sequence", event.sequence);
        object.put("state", sanitizeField(event.state, 32));
        object.put("detailCode", sanitizeField(event.detailCode, 256));
        object.put("physicalPid", event.physicalPid);
        object.put("processInstanceId", isHexId(event.processInstanceId, 24) ? event.processInstanceId : "");
        // The clock offset saturates rather than overflowing.
        object.put("wallMinusElapsedMs", safeSubtract(event.wallTimeMs, event.elapsedRealtimeMs));
        return object;
    }

    /**
     * Pairs a candidate directory with the age used for ordering it in prune.
     */
    private static final class SessionDirEntry {
        final File dir;
        final long lastModified;

        SessionDirEntry(File dir, long lastModified) {
            this.dir = dir;
            this.lastModified = lastModified;
        }
    }

    /**
     * Writes to a sibling .tmp file and then moves it over the target, so readers see either the
     * old or the new complete file. Success requires the final length to equal the written length,
     * and the temp file is removed on both paths.
     */
    private boolean writeAtomically(File finalFile, byte[] bytes) {
        File temp = new File(finalFile.getParentFile(), finalFile.getName() + ".tmp");
        try {
            try (FileOutputStream stream = new FileOutputStream(temp, false)) {
                stream.write(bytes);
                stream.flush();
                if (durableWrites) stream.getFD().sync();
            }
            try {
                // Some filesystems reject ATOMIC_MOVE, so on any error the move is retried as a
                // plain replacing move.
                Files.move(temp.toPath(), finalFile.toPath(),
                        StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (Throwable atomicError) {
                Files.move(temp.toPath(), finalFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            boolean valid = finalFile.isFile() && finalFile.length() == bytes.length;
            if (temp.isFile()) temp.delete();
            return valid;
        } catch (Throwable error) {
            if (temp.isFile()) temp.delete();
            return false;
        }
    }

    /**
     * Collects session ids whose directory holds an open manifest but no terminal one, using the
     * same test as recoverOpenSessions.
     */
    private Set<String> listOpenSessionIds() {
        Set<String> ids = new HashSet<>();
        File[] dirs = directory.listFiles(File::isDirectory);
        if (dirs == null) return ids;
        for (File dir : dirs) {
            if (isHexId(dir.getName(), sessionIdLength)
                    && new File(dir, openManifestName).isFile()
                    && !new File(dir, manifestName).isFile()) {
                ids.add(dir.getName());
            }
        }
        return ids;
    }

    /**
     * Projects the directory's size after the write: current total, minus the files being
     * overwritten or deleted, plus the incoming bytes.
     */
    private long estimateWriteSize(File sessionDir, File finalFile, File openFile, long incomingBytes) {
        long replaced = 0L;
        if (finalFile.isFile()) replaced += Math.max(0L, finalFile.length());
        if (openFile != null && openFile.isFile()) replaced += Math.max(0L, openFile.length());
        return Math.max(0L, totalBytes(sessionDir) - replaced) + Math.max(0L, incomingBytes);
    }

    /**
     * Returns null for a missing, empty or oversized file, a read or parse failure, a wrong
     * version or record type, or a manifest that fails isValidManifest.
     */
    private SessionManifest readManifest(File file) {
        if (file == null || !file.isFile() || file.length() <= 0L || file.length() > maxManifestBytes) {
            return null;
        }
        try (FileInputStream stream = new FileInputStream(file);
             ByteArrayOutputStream output = new ByteArrayOutputStream((int) file.length())) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                // Rechecks the cap while reading, in case the file grew after its length was
                // checked.
                if (output.size() + read > maxManifestBytes) return null;
                output.write(buffer, 0, read);
            }
            JSONObject object = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            if (object.optInt("schemaVersion", -1) != schemaVersion
                    || !manifestRecordType.equals(object.optString("recordType", ""))) {
                return null;
            }
            SessionManifest manifest = new SessionManifest();
            manifest.sessionId = object.optString("sessionId", "");
            manifest.bootSessionId = object.optString("bootSessionId", "");
            manifest.state = object.optString("state", "");
            manifest.source = object.optString("source", "");
            manifest.guestPackageName = object.optString("guestPackageName", "");
            manifest.guestUserId = object.optInt("guestUserId", -1);
            manifest.launchTokenId = object.optString("launchTokenId", "");
            manifest.writerPid = object.optInt("writerPid", -1);
            manifest.revision = object.optInt("revision", 0);
            manifest.startedWallTimeMs = object.optLong("startedWallTimeMs", 0L);
            manifest.startedElapsedRealtimeMs = object.optLong("startedElapsedRealtimeMs", 0L);
            manifest.activatedWallTimeMs = object.optLong("activatedWallTimeMs", 0L);
            manifest.activatedElapsedRealtimeMs = object.optLong("activatedElapsedRealtimeMs", 0L);
            manifest.graceWallTimeMs = object.optLong("graceWallTimeMs", 0L);
            manifest.graceElapsedRealtimeMs = object.optLong("graceElapsedRealtimeMs", 0L);
            manifest.sealedWallTimeMs = object.optLong("sealedWallTimeMs", 0L);
            manifest.sealedElapsedRealtimeMs = object.optLong("sealedElapsedRealtimeMs", 0L);
            manifest.lastWallTimeMs = object.optLong("lastWallTimeMs", 0L);
            manifest.lastElapsedRealtimeMs = object.optLong("lastElapsedRealtimeMs", 0L);
            manifest.lastSequence = object.optLong("lastSequence", 0L);
            manifest.endReason = object.optString("endReason", "");
            manifest.clockDiscontinuities = object.optInt("clockDiscontinuities", 0);
            JSONArray processIds = object.optJSONArray("processInstanceIds");
            if (processIds != null) {
                for (int i = 0; i < processIds.length(); i++) {
                    String id = processIds.optString(i, "");
                    // Invalid process ids are silently dropped rather than failing the whole
                    // manifest.
                    if (isHexId(id, 24)) manifest.processInstanceIds.add(id);
                }
            }
            return isValidManifest(manifest) ? manifest : null;
        } catch (Throwable error) {
            return null;
        }
    }

    /**
     * Creates missing parents; a path that exists as a plain file fails both tests and returns
     * false.
     */
    private static boolean ensureDirectory(File dir) {
        return dir != null && (dir.isDirectory() || dir.mkdirs());
    }

    /**
     * Keeps each record on one line and caps its length. Example: "a\tb" with max 2 becomes "a ".
     * A null value becomes an empty string.
     */
    private static String sanitizeField(String value, int max) {
        String text = value != null ? value.replace('\n', ' ').replace('\r', ' ').replace('\t', ' ') : "";
        return text.length() > max ? text.substring(0, max) : text;
    }

    /**
     * The same checks gate writing and reading, so a manifest is stored only if it can be read
     * back.
     */
    private static boolean isValidManifest(SessionManifest manifest) {
        return manifest != null
                && isHexId(manifest.sessionId, sessionIdLength)
                && isHexId(manifest.bootSessionId, sessionIdLength)
                && DiagnosticSessionTracker.isKnownState(manifest.state)
                && manifest.guestPackageName != null && !manifest.guestPackageName.isEmpty()
                && manifest.guestUserId >= 0
                && manifest.writerPid > 0
                && manifest.revision > 0
                && manifest.startedWallTimeMs > 0L
                && manifest.startedElapsedRealtimeMs >= 0L
                && manifest.lastWallTimeMs > 0L
                && manifest.lastElapsedRealtimeMs >= 0L
                && manifest.lastSequence >= 0L
                && manifest.clockDiscontinuities >= 0;
    }

    /**
     * Unlike manifests, events need a sequence of at least 1, while a manifest's lastSequence may
     * be 0.
     */
    private static boolean isValidEvent(SessionEvent event) {
        return event != null
                && isHexId(event.sessionId, sessionIdLength)
                && isHexId(event.bootSessionId, sessionIdLength)
                && event.eventType != null && !event.eventType.isEmpty()
                && DiagnosticSessionTracker.isKnownState(event.state)
                && event.wallTimeMs > 0L
                && event.elapsedRealtimeMs >= 0L
                && event.sequence > 0L
                && event.physicalPid >= -1;
    }

    /**
     * An unlistable root counts as zero sessions.
     */
    private int countSessionDirs() {
        File[] dirs = directory.listFiles(DiagnosticSessionStore::isSessionDir);
        return dirs != null ? dirs.length : 0;
    }

    private static boolean isSessionDir(File dir) {
        return dir.isDirectory() && isHexId(dir.getName(), sessionIdLength);
    }

    /**
     * Deletes a flat session directory's files and then the directory itself. A failed child
     * delete leaves the directory partly emptied and returns false.
     */
    private static boolean deleteSessionDir(File dir) {
        if (dir == null || !dir.isDirectory() || !isHexId(dir.getName(), sessionIdLength)) {
            return false;
        }
        File[] children = dir.listFiles();
        // When listing fails, it falls back to a plain delete of the directory.
        if (children == null) return dir.delete();
        // Session directories are flat; refuse to delete one that contains nested directories.
        for (File child : children) {
            if (child.isDirectory()) return false;
        }
        boolean allChildrenDeleted = true;
        for (File child : children) {
            allChildrenDeleted &= child.delete();
        }
        return allChildrenDeleted && dir.delete();
    }

    /**
     * Sums only the direct files, which is all a flat session directory holds.
     */
    private static long totalBytes(File dir) {
        long sum = 0L;
        File[] children = dir.listFiles(File::isFile);
        if (children == null) return 0L;
        for (File child : children) sum += Math.max(0L, child.length());
        return sum;
    }

    /**
     * Accepts only lowercase hex, so an uppercase id fails validation.
     */
    static boolean isHexId(String value, int length) {
        if (value == null || value.length() != length) return false;
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            boolean hex = (ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'f');
            if (!hex) return false;
        }
        return true;
    }

    /**
     * Saturates on overflow. Example: Long.MAX_VALUE minus −1 overflows and returns Long.MAX_VALUE
     * because a ≥ b.
     */
    private static long safeSubtract(long a, long b) {
        try {
            return Math.subtractExact(a, b);
        } catch (ArithmeticException error) {
            return a >= b ? Long.MAX_VALUE : Long.MIN_VALUE;
        }
    }

    /**
     * Key extractors for the comparators in prune and recoverOpenSessions.
     */
    private static long getLastModified(SessionDirEntry entry) {
        return entry.lastModified;
    }

    private static String getDirName(SessionDirEntry entry) {
        return entry.dir.getName();
    }

    private static long getStartedWallTimeMs(SessionManifest manifest) {
        return manifest.startedWallTimeMs;
    }

    private static String getSessionId(SessionManifest manifest) {
        return manifest.sessionId;
    }
}
