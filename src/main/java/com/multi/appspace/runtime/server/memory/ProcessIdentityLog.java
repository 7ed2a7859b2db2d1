/*
 * Appends process identity events as JSON lines to files grouped by boot session id and by fixed
 * wall-clock window, then trims old files. appendForSession validates the event, maps its wall
 * time to a window start, builds the file name from both, and appends one record, optionally
 * syncing it to disk. After a successful write into a window or boot session other than the last
 * one seen, it prunes old files for that boot session and then across all identity files. Pruning
 * sorts by the window start parsed back out of each file name, so names and parsing must stay in
 * step.
 */
package com.multi.appspace.runtime.server.memory;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

final class ProcessIdentityLog {
    static final long DEFAULT_WINDOW_MS = 10 * 60 * 1000L;
    static final int DEFAULT_MAX_FILES_PER_BOOT = 7;
    /**
     * Required length of boot and session ids, and also the total-file cap passed by the short
     * constructor.
     */
    static final int SESSION_ID_LENGTH = 32;
    private static final String FILE_PREFIX = "process_identity_";
    private static final String FILE_SUFFIX = ".jsonl";

    private final File directory;
    private final int writerPid;
    private final long windowMs;
    private final int maxFilesPerBoot;
    private final int maxFilesTotal;
    private final boolean syncOnWrite;

    /**
     * The last window and boot id written; they start out unequal to any real window so that the
     * first successful write always prunes.
     */
    private long lastWindowStartMs = Long.MIN_VALUE;
    private String lastBootSessionId = "";

    /**
     * Uses the diagnostics_v2/process_identity subdirectory, ten-minute windows, at most 7 files
     * per boot session, at most 32 files in all, and fsync on every write.
     */
    ProcessIdentityLog(File dataDir, int writerPid) {
        this(new File(new File(dataDir, "diagnostics_v2"), "process_identity"),
                writerPid, DEFAULT_WINDOW_MS, DEFAULT_MAX_FILES_PER_BOOT,
                SESSION_ID_LENGTH, true);
    }

    ProcessIdentityLog(File directory, int writerPid, long windowMs, int maxFilesPerBoot,
                       int maxFilesTotal, boolean syncOnWrite) {
        this.directory = directory;
        this.writerPid = writerPid;
        // Each limit is raised to at least 1, so a zero window cannot divide by zero and pruning
        // keeps at least one file.
        this.windowMs = Math.max(1L, windowMs);
        this.maxFilesPerBoot = Math.max(1, maxFilesPerBoot);
        this.maxFilesTotal = Math.max(1, maxFilesTotal);
        this.syncOnWrite = syncOnWrite;
    }

    /**
     * Reads the digits between the last underscore and ".jsonl"; for
     * "process_identity_<id>_1200000.jsonl" it returns 1200000. A name without parseable digits
     * gives Long.MIN_VALUE, so such a file sorts first and is deleted first.
     */
    private static long windowStartFromName(File file) {
        String name = file.getName();
        int end = name.length() - FILE_SUFFIX.length();
        int separator = name.lastIndexOf('_', end - 1);
        if (separator < 0 || separator + 1 >= end) return Long.MIN_VALUE;
        try {
            return Long.parseLong(name.substring(separator + 1, end));
        } catch (NumberFormatException ignored) {
            return Long.MIN_VALUE;
        }
    }

    /**
     * Accepts only digits and lowercase a to f, so an id with uppercase hex is rejected.
     */
    private static boolean isHexOfLength(String value, int length) {
        if (value == null || value.length() != length) return false;
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (!((ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'f'))) return false;
        }
        return true;
    }

    private static boolean matchesBootSessionFile(String bootSessionId, File dir, String name) {
        return name.startsWith(FILE_PREFIX + bootSessionId + "_")
                && name.endsWith(FILE_SUFFIX);
    }

    private static boolean isIdentityFileName(File dir, String name) {
        return name.startsWith(FILE_PREFIX) && name.endsWith(FILE_SUFFIX);
    }

    private void pruneBootFiles(String bootSessionId) {
        File files[] = directory.listFiles((dir, name) ->
                matchesBootSessionFile(bootSessionId, dir, name));
        pruneExcessFiles(files, maxFilesPerBoot);
    }

    /**
     * Does nothing when the listing is null or already within the limit; otherwise, with 9 files
     * and maxKeep 7, it deletes the 2 that sort first.
     */
    private static void pruneExcessFiles(File files[], int maxKeep) {
        if (files == null || files.length <= maxKeep) return;
        List<File> files_list = new ArrayList<>();
        Collections.addAll(files_list, files);
        // Sorts oldest window first, then by modification time, then by name, so ties still give a
        // fixed order.
        Collections.sort(files_list, new Comparator<File>() {
            @Override
            public int compare(File file, File other) {
                int cmp = Long.compare(windowStartFromName(file), windowStartFromName(other));
                if (cmp != 0) return cmp;
                cmp = Long.compare(file.lastModified(), other.lastModified());
                return cmp != 0 ? cmp : file.getName().compareTo(other.getName());
            }
        });
        int deleteCount = files_list.size() - maxKeep;
        for (int i = 0; i < deleteCount; i++) files_list.get(i).delete();
    }

    private void pruneAllIdentityFiles() {
        File files[] = directory.listFiles((dir, name) -> isIdentityFileName(dir, name));
        pruneExcessFiles(files, maxFilesTotal);
    }

    private static String orEmpty(String value) {
        return value != null ? value : "";
    }

    private JSONObject toJson(ProcessExitLedger.IdentityEvent event, String sessionId) throws Exception {
        ProcessExitLedger.Snapshot snap = event.snapshot;
        JSONObject json = new JSONObject();
        json.put("schemaVersion", 2);
        json.put("recordType", "process_identity");
        json.put("eventType", orEmpty(event.type));
        json.put("writerPid", writerPid);
        json.put("wallTimeMs", event.wallTimeMs);
        json.put("elapsedRealtimeMs", event.elapsedTimeMs);
        json.put("bootSessionId", orEmpty(snap.hostPackage));
        json.put("sessionId", orEmpty(sessionId));
        json.put("processInstanceId", orEmpty(snap.identityDigest));
        json.put("sequence", event.sequence);
        json.put("launchTokenId", orEmpty(snap.launchDigest));
        json.put("physicalPid", snap.pid);
        json.put("physicalProcessName", orEmpty(snap.physicalProcess));
        json.put("observedPhysicalProcessName", orEmpty(snap.attachedProcess));
        json.put("vpid", snap.guestUid);
        json.put("vuid", snap.guestUserId);
        json.put("guestUserId", snap.guestSessionId);
        json.put("guestPackageName", orEmpty(snap.guestPackage));
        json.put("guestProcessName", orEmpty(snap.guestProcess));
        json.put("processStartTicks", snap.startTicks);
        json.put("selfCapturedElapsedRealtimeNanos", snap.selfElapsedMs);
        json.put("serverLaunchWallTimeMs", snap.launchedAtMs);
        json.put("serverLaunchElapsedRealtimeMs", snap.launchedElapsedMs);
        json.put("serverAttached", snap.attached);
        json.put("agentSeen", snap.agentBound);
        json.put("guestApplicationBound", snap.selfBound);
        json.put("dead", snap.dead);
        json.put("identityConfidence", orEmpty(snap.status));
        json.put("detail", orEmpty(event.reason));
        return json;
    }

    boolean append(ProcessExitLedger.IdentityEvent event) {
        return appendForSession(event, "");
    }

    boolean appendForSession(ProcessExitLedger.IdentityEvent event, String sessionId) {
        // Rejects the event unless the snapshot's hostPackage is a 32-character lowercase hex id
        // and sessionId is null, empty or also such an id, and unless the directory exists or can
        // be created.
        if (event == null || event.snapshot == null || !isHexOfLength(event.snapshot.hostPackage, SESSION_ID_LENGTH)
                || !(orEmpty(sessionId).isEmpty() || isHexOfLength(sessionId, SESSION_ID_LENGTH))
                || (!directory.isDirectory() && !directory.mkdirs())) {
            return false;
        }

        // Negative wall times are clamped to 0, so they land in window 0.
        long wallTimeMs = Math.max(0L, event.wallTimeMs);
        // Rounds down to the window boundary: with 600000 ms windows, 1234567 gives 1234567 -
        // 34567 = 1200000.
        long windowStartMs = wallTimeMs - wallTimeMs % windowMs;
        String bootSessionId = event.snapshot.hostPackage;
        File file = new File(directory, FILE_PREFIX + bootSessionId + "_" + windowStartMs + FILE_SUFFIX);

        FileOutputStream stream = null;
        boolean wrote = false;
        try {
            // JSON is built before the file is opened, so a serialization failure leaves the file
            // untouched.
            byte[] bytes = (toJson(event, sessionId).toString() + "\n").getBytes(StandardCharsets.UTF_8);
            // Opens in append mode, so writes within the same window add lines to one file.
            stream = new FileOutputStream(file, true);
            stream.write(bytes);
            stream.flush();
            // sync forces the bytes to the storage device before the write is reported as
            // successful.
            if (syncOnWrite) {
                stream.getFD().sync();
            }

            wrote = true;
        } catch (Throwable ignored) {
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Throwable ignored) {
            }
        }

        // Any exception during the write or close was swallowed above, so failure shows only as
        // false here.
        if (!wrote) {
            return false;
        }

        // Pruning runs only when the window or boot id changes, not on every append, keeping the
        // directory listings off the common path.
        if (windowStartMs != lastWindowStartMs || !bootSessionId.equals(lastBootSessionId)) {
            lastWindowStartMs = windowStartMs;
            lastBootSessionId = bootSessionId;
            pruneBootFiles(bootSessionId);
            pruneAllIdentityFiles();
        }
        return true;
    }
}
