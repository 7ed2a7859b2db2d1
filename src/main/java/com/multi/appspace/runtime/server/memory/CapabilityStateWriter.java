/*
 * Serializes a CapabilitySnapshot of collector health counters into one JSON document and replaces
 * capabilities.json on disk with it. write first checks the snapshot's ids, pid and summary
 * status. toJson then builds a nested object from fixed policy values and per-area sections, which
 * buildRemoteMemoryJson and buildStorageJson assemble. The bytes go to a sibling .tmp file that is
 * flushed, optionally fsynced, and moved over the target. When the atomic move is supported, a
 * reader sees either the previous file or the whole new one. CapabilitySnapshot is a plain mutable
 * holder with defaults, and the writer keeps nothing between calls beyond its target path and sync
 * flag.
 */
package com.multi.appspace.runtime.server.memory;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;

final class CapabilityStateWriter {
    /**
     * Written as the top-level schemaVersion of every document toJson builds.
     */
    static final int SCHEMA_VERSION = 1;
    /**
     * isValidSnapshot accepts only INITIALIZING, OK and DEGRADED as summaryStatus; the other
     * constants are not checked here, and several serve as CapabilitySnapshot field defaults.
     */
    static final String STATE_INITIALIZING = "INITIALIZING";
    static final String STATE_OK = "OK";
    static final String STATE_DEGRADED = "DEGRADED";
    static final String STATE_UNKNOWN = "UNKNOWN";
    static final String STATE_AVAILABLE = "AVAILABLE";
    static final String STATE_FAILED = "FAILED";
    static final String STATE_INACTIVE = "INACTIVE";
    static final String STATE_REGISTERED = "REGISTERED";
    static final String STATE_OBSERVED = "OBSERVED";
    static final String STATE_DISABLED_BY_DESIGN = "DISABLED_BY_DESIGN";
    static final String STATE_ACTIVE = "ACTIVE";
    static final String STATE_GRACE = "GRACE";
    static final String STATE_CLOSED = "CLOSED";
    static final String STATE_OPEN = "OPEN";
    static final String STATE_ENABLED = "ENABLED";
    static final String STATE_SUPPRESSED_STORAGE = "SUPPRESSED_STORAGE";
    /**
     * Holds the same text as STATE_OK, so an equals comparison cannot tell the two apart.
     */
    static final String STATE_OK_SECONDARY = "OK";
    static final String STATE_SLOW = "SLOW";
    /**
     * Holds the same text as STATE_FAILED, so the two constants are interchangeable in
     * comparisons.
     */
    static final String STATE_FAILED_SECONDARY = "FAILED";

    /**
     * The temporary file is derived from this path as <name>.tmp in the same directory, so the
     * final move never crosses directories.
     */
    private final File capabilitiesFile;
    /**
     * When true, write calls FileDescriptor.sync on the temp file before closing and moving it, so
     * its bytes are pushed to the device before it replaces the old file.
     */
    private final boolean syncWrites;

    /**
     * Resolves baseDirectory/diagnostics_v2/state/capabilities.json and turns syncing on.
     */
    CapabilityStateWriter(File baseDirectory) {
        this(new File(new File(new File(
                baseDirectory, "diagnostics_v2"), "state"), "capabilities.json"), true);
    }

    /**
     * A path whose getParentFile is null makes every write return false at the directory check.
     */
    CapabilityStateWriter(File capabilitiesFile, boolean syncWrites) {
        this.capabilitiesFile = capabilitiesFile;
        this.syncWrites = syncWrites;
    }

    /**
     * Returns true only when the snapshot passes validation, the directory exists or can be
     * created, and the target is a regular file after the move. Every exception from JSON
     * building, writing, syncing or moving is caught as Throwable and turned into false rather
     * than thrown.
     */
    boolean write(CapabilitySnapshot snapshot) {
        if (!isValidSnapshot(snapshot)) {
            return false;
        }
        File directory = capabilitiesFile.getParentFile();
        // The parent must already be a directory or be creatable; if mkdirs fails the write stops
        // before any file is touched.
        if (directory == null || (!directory.isDirectory() && !directory.mkdirs())) {
            return false;
        }
        // Written to a temporary file first, then moved over the target.
        File tmpFile = new File(directory, capabilitiesFile.getName() + ".tmp");
        byte[] json;
        try {
            // The JSON is built before the stream is opened, so an exception from toJson never
            // creates a temp file.
            json = toJson(snapshot).toString().getBytes(StandardCharsets.UTF_8);
            // append=false truncates any .tmp left by an earlier failed attempt instead of
            // appending to it.
            FileOutputStream output = new FileOutputStream(tmpFile, false);
            try {
                output.write(json);
                output.flush();
                // The sync runs before close and before the move, so the renamed file already has
                // its contents on storage.
                if (syncWrites) {
                    output.getFD().sync();
                }
            } finally {
                // Closing in finally releases the descriptor even when write or sync throws; the
                // outer catch then reports false.
                output.close();
            }
            // ATOMIC_MOVE is tried first. If the file system rejects it, the catch retries with a
            // plain replacing move, which may not be atomic.
            try {
                Files.move(tmpFile.toPath(),
                        capabilitiesFile.toPath(),
                        StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (Throwable atomicError) {
                Files.move(tmpFile.toPath(),
                        capabilitiesFile.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
            // The result is read back from the file system rather than assumed from the move
            // succeeding.
            return capabilitiesFile.isFile();
        } catch (Throwable error) {
            return false;
        } finally {
            // After a successful move the .tmp no longer exists, so this only removes it on
            // failure paths; the result of delete is ignored.
            if (tmpFile.isFile()) {
                tmpFile.delete();
            }
        }
    }

    /**
     * Does no validation of its own; write calls isValidSnapshot first. Every null string becomes
     * "" through nullToEmpty, so each key is always present. For example, a null lastRoundStatus
     * is written as "lastRoundStatus":"". It throws Exception because JSONObject.put is declared
     * to throw.
     */
    static JSONObject toJson(CapabilitySnapshot snapshot) throws Exception {
        JSONObject json = new JSONObject();
        json.put("schemaVersion", SCHEMA_VERSION);
        json.put("recordType", "diagnostics_capabilities");
        json.put("bootSessionId", nullToEmpty(snapshot.bootSessionId));
        json.put("collectorProcessInstanceId", nullToEmpty(snapshot.collectorProcessInstanceId));
        json.put("writerPid", snapshot.writerPid);
        json.put("androidApiLevel", snapshot.androidApiLevel);
        json.put("summaryStatus", nullToEmpty(snapshot.summaryStatus));
        json.put("updatedWallTimeMs", snapshot.updatedWallTimeMs);
        json.put("updatedElapsedRealtimeMs", snapshot.updatedElapsedRealtimeMs);

        // The policy block is constant: the same values are written whatever the snapshot holds.
        JSONObject policy = new JSONObject();
        policy.put("scheduler", "CENTRAL_FIXED_DELAY");
        policy.put("sampleDelayMs", 10000L);
        policy.put("trimSnapshotMinGapMs", 2000L);
        policy.put("remoteSnapshotTimeoutMs", 2000L);
        policy.put("remoteSnapshotTransport", "ONEWAY_REQUEST_CALLBACK");
        policy.put("maxOutstandingRequestsPerInstance", 1);
        policy.put("remoteTimeoutRecovery", "VALID_LATE_REPLY_OR_NEW_INSTANCE");
        policy.put("guestExitGraceMs", 120000L);
        policy.put("processMemoryApi", "DEBUG_MEMORY_INFO_SELF");
        policy.put("systemMemoryApi", "ACTIVITY_MANAGER_MEMORY_INFO");
        policy.put("hostMainProcessMemory", "DISABLED_BY_DESIGN");
        json.put("policy", policy);

        JSONObject sampling = new JSONObject();
        sampling.put("state", nullToEmpty(snapshot.samplingState));
        sampling.put("detailedProcessSamplingState", nullToEmpty(snapshot.detailedProcessSamplingState));
        sampling.put("lastRoundStatus", nullToEmpty(snapshot.lastRoundStatus));
        sampling.put("roundAttempts", snapshot.roundAttempts);
        sampling.put("roundsCompleted", snapshot.roundsCompleted);
        sampling.put("roundFailures", snapshot.roundFailures);
        sampling.put("slowRounds", snapshot.slowRounds);
        sampling.put("lastRoundDurationMs", snapshot.lastRoundDurationMs);
        sampling.put("maxRoundDurationMs", snapshot.maxRoundDurationMs);
        sampling.put("lastRoundCompletedElapsedRealtimeMs",
                snapshot.lastRoundCompletedElapsedRealtimeMs);
        json.put("sampling", sampling);

        // systemMemory and runtimeServerProcessMemory use the shared six-field remote layout.
        // targetGuestProcessMemory below adds agent and circuit counters on top of that layout.
        json.put("systemMemory", buildRemoteMemoryJson(
                snapshot.systemMemoryState,
                snapshot.systemMemoryAttempts,
                snapshot.systemMemorySuccesses,
                snapshot.systemMemoryFailures,
                snapshot.systemMemoryLastErrorCode,
                snapshot.systemMemoryLastAttemptElapsedRealtimeMs));
        json.put("runtimeServerProcessMemory", buildRemoteMemoryJson(
                snapshot.runtimeServerProcessMemoryState,
                snapshot.runtimeServerProcessMemoryAttempts,
                snapshot.runtimeServerProcessMemorySuccesses,
                snapshot.runtimeServerProcessMemoryFailures,
                snapshot.runtimeServerProcessMemoryLastErrorCode,
                snapshot.runtimeServerProcessMemoryLastAttemptElapsedRealtimeMs));
        JSONObject targetMemory = buildRemoteMemoryJson(
                snapshot.targetGuestProcessMemoryState,
                snapshot.targetGuestProcessMemoryAttempts,
                snapshot.targetGuestProcessMemorySuccesses,
                snapshot.targetGuestProcessMemoryFailures,
                snapshot.targetGuestProcessMemoryLastErrorCode,
                snapshot.targetGuestProcessMemoryLastAttemptElapsedRealtimeMs);
        targetMemory.put("liveCollectibleAgentCount", snapshot.liveCollectibleAgentCount);
        targetMemory.put("remoteCircuitState", nullToEmpty(snapshot.remoteCircuitState));
        targetMemory.put("openRemoteCircuitCount", snapshot.openRemoteCircuitCount);
        targetMemory.put("remoteTimeouts", snapshot.remoteTimeouts);
        targetMemory.put("remoteCircuitOpenSkips", snapshot.remoteCircuitOpenSkips);
        json.put("targetGuestProcessMemory", targetMemory);

        // processIdentity and diagnosticSession nest the storage layout under a "storage" key,
        // while timelineStorage puts the same layout directly at the top level.
        JSONObject identity = new JSONObject();
        identity.put("ledgerState", nullToEmpty(snapshot.ledgerState));
        identity.put("storage", buildStorageJson(
                snapshot.processStorageState,
                snapshot.processStorageWriteAttempts,
                snapshot.processStorageWriteSuccesses,
                snapshot.processStorageWriteFailures,
                snapshot.processStorageLastErrorCode,
                snapshot.processStorageLastWriteElapsedRealtimeMs));
        json.put("processIdentity", identity);

        JSONObject sessionWriter = new JSONObject();
        sessionWriter.put("storage", buildStorageJson(
                snapshot.diagnosticStorageState,
                snapshot.diagnosticStorageWriteAttempts,
                snapshot.diagnosticStorageWriteSuccesses,
                snapshot.diagnosticStorageWriteFailures,
                snapshot.diagnosticStorageLastErrorCode,
                snapshot.diagnosticStorageLastWriteElapsedRealtimeMs));
        json.put("diagnosticSession", sessionWriter);

        JSONObject trim = new JSONObject();
        trim.put("runtimeServerObserverState", nullToEmpty(snapshot.runtimeServerObserverState));
        trim.put("targetGuestForwardingState", nullToEmpty(snapshot.targetGuestForwardingState));
        trim.put("runtimeServerEventsReceived", snapshot.runtimeServerEventsReceived);
        trim.put("targetGuestEventsReceived", snapshot.targetGuestEventsReceived);
        trim.put("eventsStored", snapshot.eventsStored);
        trim.put("eventsStorageFailed", snapshot.eventsStorageFailed);
        trim.put("lastEventElapsedRealtimeMs", snapshot.lastEventElapsedRealtimeMs);
        json.put("trimMemory", trim);

        json.put("timelineStorage", buildStorageJson(
                snapshot.timelineStorageState,
                snapshot.timelineWriteAttempts,
                snapshot.timelineWriteSuccesses,
                snapshot.timelineWriteFailures,
                snapshot.timelineLastErrorCode,
                snapshot.timelineLastWriteElapsedRealtimeMs));

        JSONObject capabilityFile = new JSONObject();
        capabilityFile.put("state", nullToEmpty(snapshot.capabilityFileState));
        capabilityFile.put("writeFailuresSinceCollectorStart",
                snapshot.writeFailuresSinceCollectorStart);
        json.put("capabilityFile", capabilityFile);
        return json;
    }

    /**
     * Rejects null, a bootSessionId that is not exactly 32 lowercase hex characters, a
     * collectorProcessInstanceId that is not exactly 24, a writerPid of zero or less, and any
     * other summaryStatus. A freshly constructed snapshot fails, because its ids are "" and
     * writerPid is 0.
     */
    private static boolean isValidSnapshot(CapabilitySnapshot snapshot) {
        return snapshot != null
                && isHexOfLength(snapshot.bootSessionId, 32)
                && isHexOfLength(snapshot.collectorProcessInstanceId, 24)
                && snapshot.writerPid > 0
                && (STATE_INITIALIZING.equals(snapshot.summaryStatus)
                || STATE_OK.equals(snapshot.summaryStatus)
                || STATE_DEGRADED.equals(snapshot.summaryStatus));
    }

    private static JSONObject buildRemoteMemoryJson(String state,
                                                    long attempts,
                                                    long successes,
                                                    long failures,
                                                    String lastErrorCode,
                                                    long lastAttemptElapsedRealtimeMs)
            throws Exception {
        JSONObject json = new JSONObject();
        json.put("state", nullToEmpty(state));
        json.put("attempts", attempts);
        json.put("successes", successes);
        json.put("failures", failures);
        json.put("lastErrorCode", nullToEmpty(lastErrorCode));
        json.put("lastAttemptElapsedRealtimeMs", lastAttemptElapsedRealtimeMs);
        return json;
    }

    /**
     * Same shape as buildRemoteMemoryJson but with write-oriented key names: writeAttempts,
     * writeSuccesses, writeFailures and lastWriteElapsedRealtimeMs.
     */
    private static JSONObject buildStorageJson(String state,
                                               long writeAttempts,
                                               long writeSuccesses,
                                               long writeFailures,
                                               String lastErrorCode,
                                               long lastWriteElapsedRealtimeMs)
            throws Exception {
        JSONObject json = new JSONObject();
        json.put("state", nullToEmpty(state));
        json.put("writeAttempts", writeAttempts);
        json.put("writeSuccesses", writeSuccesses);
        json.put("writeFailures", writeFailures);
        json.put("lastErrorCode", nullToEmpty(lastErrorCode));
        json.put("lastWriteElapsedRealtimeMs", lastWriteElapsedRealtimeMs);
        return json;
    }

    /**
     * Accepts only '0'-'9' and lowercase 'a'-'f'. With length 4, "0f3a" passes, while "0F3A" and
     * "0f3" fail.
     */
    private static boolean isHexOfLength(String value, int length) {
        if (value == null || value.length() != length) return false;
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if ((character < '0' || character > '9')
                    && (character < 'a' || character > 'f')) {
                return false;
            }
        }
        return true;
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Mutable holder filled in by callers. The defaults let toJson serialize a fresh instance, but
     * write rejects that instance until the ids, writerPid and summaryStatus are set.
     */
    static final class CapabilitySnapshot {
        String bootSessionId = "";
        String collectorProcessInstanceId = "";
        int writerPid;
        int androidApiLevel;
        String summaryStatus = STATE_INITIALIZING;
        long updatedWallTimeMs;
        long updatedElapsedRealtimeMs;

        String samplingState = STATE_INACTIVE;
        String detailedProcessSamplingState = STATE_UNKNOWN;
        String lastRoundStatus = STATE_UNKNOWN;
        long roundAttempts;
        long roundsCompleted;
        long roundFailures;
        long slowRounds;
        long lastRoundDurationMs;
        long maxRoundDurationMs;
        long lastRoundCompletedElapsedRealtimeMs;

        String systemMemoryState = STATE_UNKNOWN;
        long systemMemoryAttempts;
        long systemMemorySuccesses;
        long systemMemoryFailures;
        String systemMemoryLastErrorCode = "";
        long systemMemoryLastAttemptElapsedRealtimeMs;

        String runtimeServerProcessMemoryState = STATE_UNKNOWN;
        long runtimeServerProcessMemoryAttempts;
        long runtimeServerProcessMemorySuccesses;
        long runtimeServerProcessMemoryFailures;
        String runtimeServerProcessMemoryLastErrorCode = "";
        long runtimeServerProcessMemoryLastAttemptElapsedRealtimeMs;

        String targetGuestProcessMemoryState = STATE_INACTIVE;
        int liveCollectibleAgentCount;
        String remoteCircuitState = STATE_INACTIVE;
        int openRemoteCircuitCount;
        long remoteTimeouts;
        long remoteCircuitOpenSkips;
        long targetGuestProcessMemoryAttempts;
        long targetGuestProcessMemorySuccesses;
        long targetGuestProcessMemoryFailures;
        String targetGuestProcessMemoryLastErrorCode = "";
        long targetGuestProcessMemoryLastAttemptElapsedRealtimeMs;

        String ledgerState = STATE_AVAILABLE;
        String processStorageState = STATE_UNKNOWN;
        long processStorageWriteAttempts;
        long processStorageWriteSuccesses;
        long processStorageWriteFailures;
        String processStorageLastErrorCode = "";
        long processStorageLastWriteElapsedRealtimeMs;

        String diagnosticStorageState = STATE_UNKNOWN;
        long diagnosticStorageWriteAttempts;
        long diagnosticStorageWriteSuccesses;
        long diagnosticStorageWriteFailures;
        String diagnosticStorageLastErrorCode = "";
        long diagnosticStorageLastWriteElapsedRealtimeMs;

        String runtimeServerObserverState = STATE_UNKNOWN;
        String targetGuestForwardingState = STATE_INACTIVE;
        long runtimeServerEventsReceived;
        long targetGuestEventsReceived;
        long eventsStored;
        long eventsStorageFailed;
        long lastEventElapsedRealtimeMs;

        String timelineStorageState = STATE_UNKNOWN;
        long timelineWriteAttempts;
        long timelineWriteSuccesses;
        long timelineWriteFailures;
        String timelineLastErrorCode = "";
        long timelineLastWriteElapsedRealtimeMs;

        String capabilityFileState = STATE_UNKNOWN;
        long writeFailuresSinceCollectorStart;
    }
}
