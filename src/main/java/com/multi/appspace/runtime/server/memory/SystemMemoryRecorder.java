/*
 * Appends memory diagnostics as JSON lines into time-bucketed files under one directory and keeps
 * the number of those files bounded. It has three write paths: system memory samples, per-process
 * memory readings and trim-memory events. Each path validates its ids, builds a single-line JSON
 * object with the append*Field helpers, and passes it to appendRecord. appendRecord picks a file
 * from a prefix and the record's wall time rounded down to bucketMs, appends the line, and prunes
 * the oldest files whenever a prefix moves to a new bucket. lastBucketByKey is the only mutable
 * state; it is a plain HashMap with no locking in this class.
 */
package com.multi.appspace.runtime.server.memory;

import android.content.ComponentCallbacks2;

import com.multi.appspace.runtime.remote.memory.DebugMemoryInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class SystemMemoryRecorder {

    /**
     * System records go to system_memory_<bucketStart>.jsonl, and process and trim records go to
     * process_<processInstanceId>_<bucketStart>.jsonl.
     */
    private static final String SYSTEM_MEMORY_PREFIX = "system_memory_";
    private static final String JSONL_EXTENSION = ".jsonl";
    /**
     * These cap the memoryStatsKb object in process records: at most 64 pairs, each key and value
     * cut to 128 chars.
     */
    private static final int MAX_MEMORY_KB_ENTRIES = 64;
    private static final int MAX_VALUE_CHARS = 128;

    /**
     * Defaults are 7 files per prefix, 64 process files in total, and 600000 ms (ten minute)
     * buckets.
     */
    static final int DEFAULT_MAX_FILES = 7;
    static final int DEFAULT_MAX_PROCESS_FILES = 64;
    static final long DEFAULT_BUCKET_MS = 10L * 60L * 1000L;

    private final File directory;
    private final long bucketMs;
    private final int maxFilesPerPrefix;
    private final int maxProcessFiles;
    private final int writerPid;
    /**
     * Holds the last bucket start written for each prefix. Pruning runs only when this changes, so
     * the directory is listed about once per bucket per prefix rather than on every append. The
     * map starts empty, so the first write for each prefix after construction always prunes.
     */
    private final Map<String, Long> lastBucketByKey = new HashMap<>();

    SystemMemoryRecorder(File diagnosticsV2Directory, int writerPid) {
        this(diagnosticsV2Directory,
                writerPid,
                DEFAULT_BUCKET_MS,
                DEFAULT_MAX_FILES,
                DEFAULT_MAX_PROCESS_FILES);
    }

    SystemMemoryRecorder(File directory,
                         int writerPid,
                         long bucketMs,
                         int maxFilesPerPrefix,
                         int maxProcessFiles) {
        this.directory = directory;
        this.writerPid = writerPid;
        // Values below 1 are raised to 1, so the modulo in appendRecord never divides by zero and
        // pruning always keeps at least one file.
        this.bucketMs = Math.max(1L, bucketMs);
        this.maxFilesPerPrefix = Math.max(1, maxFilesPerPrefix);
        this.maxProcessFiles = Math.max(1, maxProcessFiles);
    }

    /**
     * Delegates with an empty session id, which isOptionalSessionId accepts.
     */
    boolean writeSystemMemory(SystemMemorySample sample) {
        return writeSystemMemoryForSession("", sample);
    }

    /**
     * The sample must carry a 32-char lowercase hex bootSessionId; sessionId may be empty or null,
     * or else 32 hex chars. Failing either returns false without touching disk.
     */
    boolean writeSystemMemoryForSession(String sessionId, SystemMemorySample sample) {
        if (sample == null
                || !isHexOfLength(sample.bootSessionId, 32)
                || !isOptionalSessionId(sessionId)) {
            return false;
        }
        return appendRecord(SYSTEM_MEMORY_PREFIX,
                sample.wallTimeMs,
                buildSystemMemoryRecord(sessionId, sample));
    }

    boolean writeProcessMemory(String role,
                               ProcessIdentity identity,
                               long collectorWallTimeMs,
                               long collectorRequestStartedElapsedMs,
                               long collectorResponseReceivedElapsedMs,
                               DebugMemoryInfo memoryInfo) {
        return writeProcessMemoryForSession("", role, identity, collectorWallTimeMs,
                collectorRequestStartedElapsedMs, collectorResponseReceivedElapsedMs, memoryInfo);
    }

    boolean writeProcessMemoryForSession(String sessionId,
                                         String role,
                                         ProcessIdentity identity,
                                         long collectorWallTimeMs,
                                         long collectorRequestStartedElapsedMs,
                                         long collectorResponseReceivedElapsedMs,
                                         DebugMemoryInfo memoryInfo) {
        // Memory info and identity are checked before any record is built, so a rejected call
        // writes nothing.
        if (memoryInfo == null) return false;
        if (!isValidIdentity(identity) || !isOptionalSessionId(sessionId)) return false;
        // processInstanceId has already been checked as 24 hex chars, so it holds no underscore.
        // fileBucket can then rely on the last '_' being the one just before the bucket digits.
        String prefix = "process_" + identity.processInstanceId + "_";
        return appendRecord(prefix, collectorWallTimeMs,
                buildProcessMemoryRecord(sessionId, role, identity, collectorWallTimeMs,
                        collectorRequestStartedElapsedMs, collectorResponseReceivedElapsedMs,
                        memoryInfo));
    }

    boolean writeTrimMemory(String role, ProcessIdentity identity, TrimEvent event) {
        return writeTrimMemoryForSession("", role, identity, event);
    }

    boolean writeTrimMemoryForSession(String sessionId,
                                      String role,
                                      ProcessIdentity identity,
                                      TrimEvent event) {
        if (event == null) return false;
        if (!isValidIdentity(identity) || !isOptionalSessionId(sessionId)) return false;
        String prefix = "process_" + identity.processInstanceId + "_";
        // Trim records are bucketed by receivedWallTimeMs, not by the event's own wallTimeMs.
        return appendRecord(prefix, event.receivedWallTimeMs,
                buildTrimMemoryRecord(sessionId, role, identity, event));
    }

    /**
     * System records reuse sequence as requestId and always write an empty processInstanceId.
     */
    private String buildSystemMemoryRecord(String sessionId, SystemMemorySample sample) {
        StringBuilder out = new StringBuilder(384);
        out.append('{');
        appendRawField(out, "schemaVersion", "2");
        appendStringField(out, "recordType", "system_memory");
        appendStringField(out, "bootSessionId", sample.bootSessionId);
        appendStringField(out, "sessionId", sessionId);
        appendStringField(out, "processInstanceId", "");
        appendLongField(out, "sequence", sample.sequence);
        appendLongField(out, "requestId", sample.sequence);
        appendLongField(out, "writerPid", writerPid);
        appendLongField(out, "wallTimeMs", sample.wallTimeMs);
        appendLongField(out, "elapsedRealtimeMs", sample.elapsedRealtimeMs);
        appendBooleanField(out, "success", sample.success);
        appendStringField(out, "errorCode", sample.errorCode);
        appendStringField(out, "errorMessage", sample.errorMessage);
        appendLongField(out, "totalMemBytes", sample.totalMemBytes);
        appendLongField(out, "availMemBytes", sample.availMemBytes);
        appendLongField(out, "thresholdBytes", sample.thresholdBytes);
        appendBooleanField(out, "lowMemory", sample.lowMemory);
        // Clamped at zero: total 8000 and available 8200 give 0 rather than -200.
        appendLongField(out, "usedApproxBytes", Math.max(0L, sample.totalMemBytes - sample.availMemBytes));
        appendStringField(out, "usedApproxSemantics", "derived_total_minus_available");
        // Appended by hand because the helpers have no array form; the leading comma is written
        // directly.
        out.append(',').append('"').append("capabilities").append('"').append(':')
                .append('[').append('"').append("ACTIVITY_MANAGER")
                .append('"').append(']');
        out.append('}');
        return out.toString();
    }

    /**
     * Returns false if the directory cannot be made or the open or write throws; in those cases
     * lastBucketByKey is left unchanged. Pruning runs only after a successful append.
     */
    private boolean appendRecord(String prefix, long wallTimeMs, String json) {
        if (!ensureDirectory()) return false;
        // Records are grouped into one file per prefix and time bucket of bucketMs.
        long safeWallTimeMs = Math.max(0L, wallTimeMs);
        // With bucketMs 600000 and wallTimeMs 1234567, the remainder is 34567, so bucketStart is
        // 1200000. A negative wall time is clamped to 0 and lands in bucket 0.
        long bucketStart = safeWallTimeMs - (safeWallTimeMs % bucketMs);

        File file = new File(directory, prefix + bucketStart + JSONL_EXTENSION);
        byte[] line = (json + "\n").getBytes(StandardCharsets.UTF_8);
        FileOutputStream output = null;
        try {
            // The file is opened in append mode and closed on every call, so each record adds
            // exactly one newline-terminated line.
            output = new FileOutputStream(file, true);
            output.write(line);
        } catch (IOException ignored) {
            return false;
        } finally {
            if (output != null) {
                try {
                    // A failure while closing is ignored, and the call still reports success.
                    output.close();
                } catch (IOException ignored) {
                }
            }
        }
        // put returns the previous bucket for this prefix; the comparison unboxes it to a long.
        Long lastBucket = lastBucketByKey.put(prefix, bucketStart);
        if (lastBucket == null || lastBucket != bucketStart) {
            pruneFilesForPrefix(prefix, maxFilesPerPrefix);
            // Process files get a per-process cap through their own prefix, then a second cap
            // shared across all process_ files.
            if (prefix.startsWith("process_")) {
                pruneProcessFiles();
            }
        }
        return true;
    }

    private boolean ensureDirectory() {
        return directory.isDirectory() || directory.mkdirs();
    }

    /**
     * Matches by name prefix and the .jsonl extension, so the system prefix never selects process
     * files.
     */
    private void pruneFilesForPrefix(String prefix, int maxFiles) {
        pruneOldest(directory.listFiles((dir, name) -> {
            return name.startsWith(prefix) && name.endsWith(JSONL_EXTENSION);
        }), maxFiles);
    }

    private void pruneProcessFiles() {
        pruneOldest(directory.listFiles((dir, name) -> {
            return name.startsWith("process_")
                    && name.endsWith(JSONL_EXTENSION);
        }), maxProcessFiles);
    }

    /**
     * Does nothing when the listing is null or already within the limit. Otherwise it sorts by
     * bucket, then by lastModified, then by name, and deletes from the oldest end until maxFiles
     * remain. For example, 9 files with a limit of 7 lose the two lowest buckets. Failed deletes
     * are ignored.
     */
    private static void pruneOldest(File[] files, int maxFiles) {
        if (files == null || files.length <= maxFiles) return;
        List<File> fileList = new ArrayList<>();
        Collections.addAll(fileList, files);
        Collections.sort(fileList, new Comparator<File>() {
            @Override
            public int compare(File left, File right) {
                int bucketComparison = Long.compare(fileBucket(left), fileBucket(right));
                if (bucketComparison != 0) return bucketComparison;
                int modifiedComparison =
                        Long.compare(left.lastModified(), right.lastModified());
                return modifiedComparison == 0
                        ? left.getName().compareTo(right.getName())
                        : modifiedComparison;
            }
        });
        int deleteCount = fileList.size() - maxFiles;
        for (int index = 0; index < deleteCount; index++) {
            fileList.get(index).delete();
        }
    }

    /**
     * Parses the digits between the last '_' before .jsonl and the extension, so
     * process_<id>_1200000.jsonl gives 1200000. A name with nothing parsable there gets
     * Long.MIN_VALUE, which sorts first and is deleted first.
     */
    private static long fileBucket(File file) {
        String name = file.getName();
        int suffixStart = name.length() - JSONL_EXTENSION.length();
        int digitsStart = name.lastIndexOf('_', suffixStart - 1);
        if (digitsStart < 0 || digitsStart + 1 >= suffixStart) return Long.MIN_VALUE;
        try {
            return Long.parseLong(name.substring(digitsStart + 1, suffixStart));
        } catch (NumberFormatException ignored) {
            return Long.MIN_VALUE;
        }
    }

    /**
     * The value is inserted unquoted, so callers must pass text that is already a valid JSON
     * literal.
     */
    private static void appendRawField(StringBuilder out, String name, String rawValue) {
        appendSeparator(out);
        appendJsonString(out, name);
        out.append(':').append(rawValue);
    }

    private static void appendStringField(StringBuilder out, String name, String value) {
        appendSeparator(out);
        appendJsonString(out, name);
        out.append(':');
        appendJsonString(out, emptyIfNull(value));
    }

    private static void appendLongField(StringBuilder out, String name, long value) {
        appendRawField(out, name, Long.toString(value));
    }

    private static void appendBooleanField(StringBuilder out, String name, boolean value) {
        appendRawField(out, name, value ? "true" : "false");
    }

    /**
     * Adds a comma unless the builder is empty or ends with '{'. That way the first field after an
     * opening brace gets no separator.
     */
    private static void appendSeparator(StringBuilder out) {
        if (out.length() > 0 && out.charAt(out.length() - 1) != '{') {
            out.append(',');
        }
    }

    private static void appendJsonString(StringBuilder out, String value) {
        out.append('"');
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            switch (character) {
                case '\\':
                    out.append("\\\\");
                    break;
                case '"':
                    out.append("\\\"");
                    break;
                case '\b':
                    out.append("\\b");
                    break;
                case '\f':
                    out.append("\\f");
                    break;
                case '\n':
                    out.append("\\n");
                    break;
                case '\r':
                    out.append("\\r");
                    break;
                case '\t':
                    out.append("\\t");
                    break;
                default:
                    if (character < 0x20) {
                        out.append(String.format("\\u%04x", (int) character));
                    } else {
                        out.append(character);
                    }
                    break;
            }
        }
        out.append('"');
    }

    private static boolean isHexOfLength(String value, int length) {
        if (value == null || value.length() != length) return false;
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if ((character < '0' || character > '9') && (character < 'a' || character > 'f')) {
                return false;
            }
        }
        return true;
    }

    /**
     * Empty or null means no session; anything else must be exactly 32 lowercase hex chars.
     */
    private static boolean isOptionalSessionId(String sessionId) {
        return emptyIfNull(sessionId).isEmpty() || isHexOfLength(sessionId, 32);
    }

    /**
     * Requires a 32-hex boot id, a 24-hex instance id, a positive pid, a non-empty physical
     * process name, and a confidence of VERIFIED or STRONG. The isEmpty call relies on the
     * constructor having turned a null name into "".
     */
    private static boolean isValidIdentity(ProcessIdentity identity) {
        return identity != null
                && isHexOfLength(identity.bootSessionId, 32)
                && isHexOfLength(identity.processInstanceId, 24)
                && identity.physicalPid > 0
                && !identity.physicalProcessName.isEmpty()
                && ("VERIFIED".equals(identity.identityConfidence)
                || "STRONG".equals(identity.identityConfidence));
    }

    private static String emptyIfNull(String value) {
        return value == null ? "" : value;
    }

    /**
     * Package-visible wrapper around emptyIfNull.
     */
    static String orEmpty(String value) {
        return emptyIfNull(value);
    }

    /**
     * Immutable. Each string is turned from null into "" at construction, so validation and the
     * record builders never see null strings.
     */
    static final class ProcessIdentity {
        final String bootSessionId;
        final String processInstanceId;
        final String physicalProcessName;
        final int physicalPid;
        final String guestPackageName;
        final String guestProcessName;
        final int guestUserId;
        final int vuid;
        final int vpid;
        final String identityConfidence;
        final long targetProcessStartTicks;

        ProcessIdentity(String bootSessionId,
                        String processInstanceId,
                        String physicalProcessName,
                        int physicalPid,
                        String guestPackageName,
                        String guestProcessName,
                        int guestUserId,
                        int vuid,
                        int vpid,
                        String identityConfidence,
                        long targetProcessStartTicks) {
            this.bootSessionId = orEmpty(bootSessionId);
            this.processInstanceId = orEmpty(processInstanceId);
            this.physicalProcessName = orEmpty(physicalProcessName);
            this.physicalPid = physicalPid;
            this.guestPackageName = orEmpty(guestPackageName);
            this.guestProcessName = orEmpty(guestProcessName);
            this.guestUserId = guestUserId;
            this.vuid = vuid;
            this.vpid = vpid;
            this.identityConfidence = orEmpty(identityConfidence);
            this.targetProcessStartTicks = targetProcessStartTicks;
        }
    }

    /**
     * Mutable event holder. snapshotSuppressedReason defaults to "", and the numeric fields
     * default to 0.
     */
    static final class TrimEvent {
        long sequence;
        int trimLevel;
        long wallTimeMs;
        long elapsedRealtimeMs;
        long receivedWallTimeMs;
        long receivedElapsedRealtimeMs;
        long previousSystemMemoryRequestId;
        long triggeredSnapshotRequestId;
        boolean triggeredSnapshotStored;
        String snapshotSuppressedReason = "";
    }

    /**
     * Mutable sample holder. Its "" bootSessionId default fails validation until a caller sets a
     * real id.
     */
    static final class SystemMemorySample {
        String bootSessionId = "";
        long sequence;
        long wallTimeMs;
        long elapsedRealtimeMs;
        boolean success;
        String errorCode = "";
        String errorMessage = "";
        long totalMemBytes;
        long availMemBytes;
        long thresholdBytes;
        boolean lowMemory;
    }

    /**
     * Cuts by char count, so a 200-char value keeps its first 128 chars.
     */
    private static String truncate(String value, int maxChars) {
        return value.length() <= maxChars ? value : value.substring(0, maxChars);
    }

    private static int lengthOrZero(String[] values) {
        return values == null ? 0 : values.length;
    }

    /**
     * Maps the ComponentCallbacks2 trim constants to their names. -1 is named ON_LOW_MEMORY, and
     * any other unmatched level yields UNKNOWN.
     */
    static String trimLevelName(int level) {
        switch (level) {
            case ComponentCallbacks2.TRIM_MEMORY_COMPLETE: return "COMPLETE";
            case ComponentCallbacks2.TRIM_MEMORY_MODERATE: return "MODERATE";
            case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND: return "BACKGROUND";
            case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN: return "UI_HIDDEN";
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL: return "RUNNING_CRITICAL";
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW: return "RUNNING_LOW";
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE: return "RUNNING_MODERATE";
            case -1: return "ON_LOW_MEMORY";
            default: return "UNKNOWN";
        }
    }

    /**
     * Copies identity fields and DebugMemoryInfo fields into the record under the keys shown.
     * collectorRequestDurationMs is clamped at zero, so a request started at 500 with a response
     * at 480 gives 0. The memoryInfo.timestamp value fills both sequence and requestId.
     */
    private String buildProcessMemoryRecord(String sessionId,
                                            String role,
                                            ProcessIdentity identity,
                                            long collectorWallTimeMs,
                                            long collectorRequestStartedElapsedMs,
                                            long collectorResponseReceivedElapsedMs,
                                            DebugMemoryInfo memoryInfo) {
        StringBuilder out = new StringBuilder(1024);
        out.append('{');
        appendRawField(out, "schemaVersion", "2");
        appendStringField(out, "recordType", "process_memory");
        appendStringField(out, "role", role);
        appendStringField(out, "bootSessionId", identity.bootSessionId);
        appendStringField(out, "sessionId", sessionId);
        appendStringField(out, "processInstanceId", identity.processInstanceId);
        appendLongField(out, "sequence", memoryInfo.timestamp);
        appendLongField(out, "requestId", memoryInfo.timestamp);
        appendLongField(out, "writerPid", writerPid);
        appendLongField(out, "collectorWallTimeMs", collectorWallTimeMs);
        appendLongField(out, "collectorRequestStartedElapsedMs", collectorRequestStartedElapsedMs);
        appendLongField(out, "collectorResponseReceivedElapsedMs", collectorResponseReceivedElapsedMs);
        appendLongField(out, "collectorRequestDurationMs", Math.max(0L, collectorResponseReceivedElapsedMs - collectorRequestStartedElapsedMs));
        appendBooleanField(out, "success", memoryInfo.debuggable);
        appendStringField(out, "errorCode", memoryInfo.processName);
        appendStringField(out, "errorMessage", memoryInfo.packageName);
        appendStringField(out, "sampleSource", memoryInfo.versionName);
        appendStringField(out, "physicalProcessName", identity.physicalProcessName);
        appendLongField(out, "physicalPid", identity.physicalPid);
        appendStringField(out, "guestPackageName", identity.guestPackageName);
        appendStringField(out, "guestProcessName", identity.guestProcessName);
        appendLongField(out, "guestUserId", identity.guestUserId);
        appendLongField(out, "vuid", identity.vuid);
        appendLongField(out, "vpid", identity.vpid);
        appendStringField(out, "identityConfidence", identity.identityConfidence);
        appendLongField(out, "targetProcessStartTicks", identity.targetProcessStartTicks);
        appendLongField(out, "agentRegisteredUptimeMs", memoryInfo.dalvikHeap);
        appendLongField(out, "sampleStartedElapsedMs", memoryInfo.nativeHeap);
        appendLongField(out, "sampleEndedElapsedMs", memoryInfo.graphics);
        appendLongField(out, "sampleDurationMs", memoryInfo.javaHeap);
        appendLongField(out, "totalPssKb", memoryInfo.codeSize);
        appendLongField(out, "totalSwappablePssKb", memoryInfo.stackSize);
        appendLongField(out, "totalPrivateDirtyKb", memoryInfo.otherSize);
        appendLongField(out, "totalSharedDirtyKb", memoryInfo.sharedDirty);
        appendLongField(out, "totalPrivateCleanKb", memoryInfo.freeSize);
        appendLongField(out, "totalSharedCleanKb", memoryInfo.usedSize);
        appendLongField(out, "dalvikPssKb", memoryInfo.maxSize);
        appendLongField(out, "nativePssKb", memoryInfo.cachedSize);
        appendLongField(out, "otherPssKb", memoryInfo.swapSize);
        out.append(',').append('"').append("memoryStatsKb").append('"').append(':').append('{');
        // Pairs loadedLibraries and threadNames by index, using the shorter length capped at 64.
        // With 100 and 80 entries, 64 pairs are written. A null array gives 0 pairs and an empty
        // object.
        int statsCount = Math.min(MAX_MEMORY_KB_ENTRIES,
                Math.min(lengthOrZero(memoryInfo.loadedLibraries), lengthOrZero(memoryInfo.threadNames)));
        for (int index = 0; index < statsCount; index++) {
            // The separator is written here by hand, because appendSeparator would see the '{' and
            // the ':' and misplace commas inside this nested object.
            if (index > 0) out.append(',');
            appendJsonString(out, truncate(emptyIfNull(memoryInfo.loadedLibraries[index]), MAX_VALUE_CHARS));
            out.append(':');
            appendJsonString(out, truncate(emptyIfNull(memoryInfo.threadNames[index]), MAX_VALUE_CHARS));
        }
        // The first brace closes memoryStatsKb and the second closes the record.
        out.append('}');
        out.append('}');
        return out.toString();
    }

    /**
     * Unlike the other builders this writes no requestId. It records both the numeric trimLevel
     * and its name from trimLevelName.
     */
    private String buildTrimMemoryRecord(String sessionId,
                                         String role,
                                         ProcessIdentity identity,
                                         TrimEvent event) {
        StringBuilder out = new StringBuilder(768);
        out.append('{');
        appendRawField(out, "schemaVersion", "2");
        appendStringField(out, "recordType", "trim_memory");
        appendStringField(out, "role", role);
        appendStringField(out, "bootSessionId", identity.bootSessionId);
        appendStringField(out, "sessionId", sessionId);
        appendStringField(out, "processInstanceId", identity.processInstanceId);
        appendLongField(out, "sequence", event.sequence);
        appendLongField(out, "writerPid", writerPid);
        appendLongField(out, "wallTimeMs", event.wallTimeMs);
        appendLongField(out, "elapsedRealtimeMs", event.elapsedRealtimeMs);
        appendLongField(out, "receivedWallTimeMs", event.receivedWallTimeMs);
        appendLongField(out, "receivedElapsedRealtimeMs", event.receivedElapsedRealtimeMs);
        appendStringField(out, "physicalProcessName", identity.physicalProcessName);
        appendLongField(out, "physicalPid", identity.physicalPid);
        appendStringField(out, "guestPackageName", identity.guestPackageName);
        appendStringField(out, "guestProcessName", identity.guestProcessName);
        appendLongField(out, "guestUserId", identity.guestUserId);
        appendLongField(out, "vuid", identity.vuid);
        appendLongField(out, "vpid", identity.vpid);
        appendStringField(out, "identityConfidence", identity.identityConfidence);
        appendStringField(out, "eventSource", "component_callbacks2");
        appendLongField(out, "trimLevel", event.trimLevel);
        appendStringField(out, "trimLevelName", trimLevelName(event.trimLevel));
        appendLongField(out, "previousSystemMemoryRequestId", event.previousSystemMemoryRequestId);
        appendLongField(out, "triggeredSnapshotRequestId", event.triggeredSnapshotRequestId);
        appendBooleanField(out, "triggeredSnapshotStored", event.triggeredSnapshotStored);
        appendStringField(out, "snapshotSuppressedReason", event.snapshotSuppressedReason);
        out.append('}');
        return out.toString();
    }
}
