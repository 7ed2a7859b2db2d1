package com.multi.appspace.app.product;

import android.app.ApplicationExitInfo;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Immutable record of one Android process exit plus the state of its bounded trace artifact.
 */
final class ExitInfoRecord {
    static final int RECORD_VERSION = 1;
    static final int MAX_STORED_BYTES = 4096;
    static final int MAX_DESCRIPTION_CHARS = 2048;
    static final int MAX_NAME_CHARS = 256;

    static final String AVAILABLE_STATE = "AVAILABLE";
    static final String NOT_APPLICABLE_STATE = "NOT_APPLICABLE";
    static final String NOT_CAPTURED_STATE = "NOT_CAPTURED";
    static final String MISSING_STATE = "MISSING_OR_OVERWRITTEN";
    static final String FAILED_STATE = "FAILED";
    static final String PRUNED_STATE = "PRUNED_BY_RETENTION";
    static final String PRE_INSTALL_TIMING = "PRE_CURRENT_INSTALL_OR_UPDATE";
    static final String POST_INSTALL_TIMING_UNVERIFIED =
            "AT_OR_AFTER_CURRENT_INSTALL_OR_UPDATE_UNVERIFIED";

    final String exitFingerprint;
    final long timestampMs;
    final int pid;
    final int realUid;
    final String processName;
    final int reason;
    final String reasonName;
    final int status;
    final int importance;
    final long pssKb;
    final long rssKb;
    final String description;
    final ProcessStateBlob processStateSummary;
    final TraceArtifact trace;
    final long collectedAtMs;
    final long firstObservedAtMs;
    final long lastObservedAtMs;
    final String hostVersionName;
    final long hostVersionCode;
    final int androidApi;
    final String manufacturer;
    final String model;
    final String binaryAttribution;

    private ExitInfoRecord(
            String exitFingerprint,
            long timestampMs,
            int pid,
            int realUid,
            String processName,
            int reason,
            int status,
            int importance,
            long pssKb,
            long rssKb,
            String description,
            ProcessStateBlob processStateSummary,
            TraceArtifact trace,
            long collectedAtMs,
            long firstObservedAtMs,
            long lastObservedAtMs,
            String hostVersionName,
            long hostVersionCode,
            int androidApi,
            String manufacturer,
            String model,
            String binaryAttribution
    ) {
        this.timestampMs = timestampMs;
        this.pid = pid;
        this.realUid = realUid;
        this.processName = sanitizeLine(processName, MAX_NAME_CHARS);
        this.reason = reason;
        this.reasonName = reasonName(reason);
        this.status = status;
        this.importance = importance;
        this.pssKb = safeUnsigned(pssKb);
        this.rssKb = safeUnsigned(rssKb);
        this.description = truncate(description, MAX_DESCRIPTION_CHARS);
        this.processStateSummary = processStateSummary == null ? ProcessStateBlob.empty() : processStateSummary;
        this.trace = trace == null ? TraceArtifact.notApplicable() : trace;
        this.collectedAtMs = safeUnsigned(collectedAtMs);
        this.firstObservedAtMs = safeUnsigned(firstObservedAtMs);
        this.lastObservedAtMs = Math.max(this.firstObservedAtMs, safeUnsigned(lastObservedAtMs));
        this.hostVersionName = sanitizeLine(hostVersionName, 128);
        this.hostVersionCode = safeUnsigned(hostVersionCode);
        this.androidApi = Math.max(0, androidApi);
        this.manufacturer = sanitizeLine(manufacturer, 128);
        this.model = sanitizeLine(model, 128);
        this.binaryAttribution = sanitizeLine(binaryAttribution, 64);
        String payloadFingerprint = computeFingerprint(
                timestampMs,
                pid,
                this.processName,
                reason,
                status
        );
        this.exitFingerprint = payloadFingerprint.equals(exitFingerprint)
                ? exitFingerprint
                : payloadFingerprint;
    }

    static ExitInfoRecord fromExitInfo(
            ApplicationExitInfo info,
            HostBuildInfo buildInfo,
            long collectedAtMs
    ) {
        byte[] processState = info.getProcessStateSummary();
        String processName = sanitizeLine(info.getProcessName(), MAX_NAME_CHARS);
        int reason = info.getReason();
        TraceArtifact trace = traceFor(reason, buildInfo.androidApi);
        return fromParts(
                info.getTimestamp(),
                info.getPid(),
                info.getRealUid(),
                processName,
                reason,
                info.getStatus(),
                info.getImportance(),
                info.getPss(),
                info.getRss(),
                info.getDescription(),
                processState,
                trace,
                collectedAtMs,
                buildInfo
        );
    }

    static ExitInfoRecord fromParts(
            long timestampMs,
            int pid,
            int realUid,
            String processName,
            int reason,
            int status,
            int importance,
            long pssKb,
            long rssKb,
            String description,
            byte[] processStateSummary,
            TraceArtifact trace,
            long collectedAtMs,
            HostBuildInfo buildInfo
    ) {
        String safeProcessName = sanitizeLine(processName, MAX_NAME_CHARS);
        String fingerprint = computeFingerprint(timestampMs, pid, safeProcessName, reason, status);
        return new ExitInfoRecord(
                fingerprint,
                timestampMs,
                pid,
                realUid,
                safeProcessName,
                reason,
                status,
                importance,
                pssKb,
                rssKb,
                description,
                ProcessStateBlob.fromBytes(processStateSummary),
                trace,
                collectedAtMs,
                collectedAtMs,
                collectedAtMs,
                buildInfo.hostVersionName,
                buildInfo.hostVersionCode,
                buildInfo.androidApi,
                buildInfo.manufacturer,
                buildInfo.model,
                classifyInstallTiming(timestampMs, buildInfo.installTimeMs)
        );
    }

    static ExitInfoRecord fromJson(JSONObject root) throws Exception {
        if (root == null || root.optInt("schemaVersion", -1) != RECORD_VERSION) {
            throw new IllegalArgumentException("exit ledger schema mismatch");
        }
        long timestampMs = root.getLong("timestampMs");
        int pid = root.getInt("pid");
        String processName = root.getString("processName");
        int reason = root.getInt("reason");
        int status = root.getInt("status");
        String expectedFingerprint = computeFingerprint(
                timestampMs,
                pid,
                processName,
                reason,
                status
        );
        String actualFingerprint = root.getString("exitFingerprint");
        if (!expectedFingerprint.equals(actualFingerprint)) {
            throw new IllegalArgumentException("exit ledger fingerprint mismatch");
        }
        return new ExitInfoRecord(
                actualFingerprint,
                timestampMs,
                pid,
                -1,
                processName,
                reason,
                status,
                root.optInt("importance", 0),
                root.optLong("pssKb", 0L),
                root.optLong("rssKb", 0L),
                root.optString("description", ""),
                ProcessStateBlob.fromJson(root.optJSONObject("processStateSummary")),
                TraceArtifact.fromJson(root.optJSONObject("trace")),
                root.optLong("collectedAtMs", 0L),
                root.optLong("firstObservedAtMs", 0L),
                root.optLong("lastObservedAtMs", 0L),
                root.optString("hostVersionName", ""),
                root.optLong("hostVersionCode", 0L),
                root.optInt("androidApi", 0),
                root.optString("manufacturer", ""),
                root.optString("model", ""),
                root.optString("binaryAttribution", "")
        );
    }

    static TraceArtifact traceFor(int reason, int androidApi) {
        if (reason == ApplicationExitInfo.REASON_ANR) {
            return TraceArtifact.notCaptured("ANR_TRACE_INPUT_STREAM");
        }
        if (reason == ApplicationExitInfo.REASON_CRASH_NATIVE) {
            return androidApi >= 31
                    ? TraceArtifact.notCaptured("NATIVE_TOMBSTONE_PROTOBUF_INPUT_STREAM")
                    : TraceArtifact.notApplicableFor("NATIVE_TOMBSTONE_REQUIRES_API_31");
        }
        return TraceArtifact.notApplicable();
    }

    ExitInfoRecord merge(ExitInfoRecord observed, TraceArtifact retainedTrace) {
        boolean availableOriginal = AVAILABLE_STATE.equals(trace.state);
        boolean currentTraceComplete = availableOriginal && !trace.truncated;
        TraceArtifact selectedTrace = retainedTrace != null
                && (AVAILABLE_STATE.equals(retainedTrace.state)
                && (!currentTraceComplete || !retainedTrace.truncated)
                || (!availableOriginal && retainedTrace.capturedAtMs >= trace.capturedAtMs))
                ? retainedTrace
                : trace;
        return new ExitInfoRecord(
                exitFingerprint,
                timestampMs,
                pid,
                observed.realUid,
                processName,
                reason,
                status,
                importance,
                pssKb,
                rssKb,
                description,
                processStateSummary,
                selectedTrace,
                collectedAtMs,
                Math.min(firstObservedAtMs, observed.firstObservedAtMs),
                Math.max(lastObservedAtMs, observed.lastObservedAtMs),
                hostVersionName,
                hostVersionCode,
                androidApi,
                manufacturer,
                model,
                binaryAttribution
        );
    }

    JSONObject toJson() throws Exception {
        JSONObject root = new JSONObject();
        root.put("schemaVersion", RECORD_VERSION);
        root.put("exitFingerprint", exitFingerprint);
        root.put("timestampMs", timestampMs);
        root.put("pid", pid);
        root.put("processName", processName);
        root.put("reason", reason);
        root.put("reasonName", reasonName);
        root.put("status", status);
        root.put("importance", importance);
        root.put("pssKb", pssKb);
        root.put("rssKb", rssKb);
        root.put("description", description);
        root.put("processStateSummary", processStateSummary.toJson());
        root.put("trace", trace.toJson());
        root.put("collectedAtMs", collectedAtMs);
        root.put("firstObservedAtMs", firstObservedAtMs);
        root.put("lastObservedAtMs", lastObservedAtMs);
        root.put("hostVersionName", hostVersionName);
        root.put("hostVersionCode", hostVersionCode);
        root.put("hostVersionSemantics", "COLLECTOR_BINARY_NOT_EVENT_PROOF");
        root.put("androidApi", androidApi);
        root.put("manufacturer", manufacturer);
        root.put("model", model);
        root.put("binaryAttribution", binaryAttribution);
        return root;
    }

    ExitInfoRecord withTrace(TraceArtifact updatedTrace) {
        return new ExitInfoRecord(
                exitFingerprint,
                timestampMs,
                pid,
                realUid,
                processName,
                reason,
                status,
                importance,
                pssKb,
                rssKb,
                description,
                processStateSummary,
                updatedTrace,
                collectedAtMs,
                firstObservedAtMs,
                lastObservedAtMs,
                hostVersionName,
                hostVersionCode,
                androidApi,
                manufacturer,
                model,
                binaryAttribution
        );
    }

    /** Copy whose trace is marked as removed by local retention, keeping all other metadata. */
    ExitInfoRecord withoutTrace() {
        return withTrace(trace.pruned());
    }

    static String classifyInstallTiming(long exitTimestampMs, long installTimeMs) {
        if (installTimeMs <= 0L) return "UNKNOWN_COLLECTOR_INSTALL_TIME";
        return installTimeMs > 0L && exitTimestampMs < installTimeMs
                ? PRE_INSTALL_TIMING
                : POST_INSTALL_TIMING_UNVERIFIED;
    }

    private static long safeUnsigned(long value) {
        return Math.max(0L, value);
    }

    private static String sanitizeLine(String value, int maxChars) {
        return truncate(value, maxChars).replace('\n', ' ').replace('\r', ' ').replace('\t', ' ');
    }

    private static String truncate(String value, int maxChars) {
        String safe = value == null ? "" : value.replace('\u0000', '\uFFFD');
        return safe.length() <= maxChars ? safe : safe.substring(0, maxChars);
    }

    static String reasonName(int reason) {
        switch (reason) {
            case ApplicationExitInfo.REASON_ANR: return "ANR";
            case ApplicationExitInfo.REASON_CRASH: return "CRASH";
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return "CRASH_NATIVE";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED: return "DEPENDENCY_DIED";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "EXCESSIVE_RESOURCE_USAGE";
            case ApplicationExitInfo.REASON_EXIT_SELF: return "EXIT_SELF";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: return "INITIALIZATION_FAILURE";
            case ApplicationExitInfo.REASON_LOW_MEMORY: return "LOW_MEMORY";
            case ApplicationExitInfo.REASON_OTHER: return "OTHER";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE: return "PERMISSION_CHANGE";
            case ApplicationExitInfo.REASON_SIGNALED: return "SIGNALED";
            case ApplicationExitInfo.REASON_USER_REQUESTED: return "USER_REQUESTED";
            case ApplicationExitInfo.REASON_USER_STOPPED: return "USER_STOPPED";
            case ApplicationExitInfo.REASON_FREEZER: return "FREEZER";
            case ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE: return "PACKAGE_STATE_CHANGE";
            case ApplicationExitInfo.REASON_PACKAGE_UPDATED: return "PACKAGE_UPDATED";
            case ApplicationExitInfo.REASON_UNKNOWN: return "UNKNOWN";
            default: return "REASON_" + reason;
        }
    }

    static String computeFingerprint(
            long timestampMs,
            int pid,
            String processName,
            int reason,
            int status
    ) {
        String material = timestampMs + "|" + pid + "|" + sanitizeLine(processName, MAX_NAME_CHARS)
                + "|" + reason + "|" + status;
        byte[] bytes = material.getBytes(StandardCharsets.UTF_8);
        try {
            return toHex(MessageDigest.getInstance("SHA-256").digest(bytes), 16);
        } catch (Throwable ex) {
            // Without SHA-256, fall back to two differently seeded FNV-1a hashes.
            long hash = 0xCBF29CE484222325L;
            for (byte b : bytes) hash = (hash ^ (b & 0xFFL)) * 0x100000001B3L;
            long second = fnv1a64(bytes, -8925532866252464924L);
            return String.format(Locale.US, "%016x%016x", hash, second);
        }
    }

    private static long fnv1a64(byte[] bytes, long seed) {
        long hash = seed;
        for (byte b : bytes) hash = (hash ^ (b & 0xFFL)) * 0x100000001B3L;
        return hash;
    }

    static String sha256Hex(byte[] bytes) {
        try {
            return toHex(MessageDigest.getInstance("SHA-256").digest(bytes), 32);
        } catch (Throwable ex) {
            return "";
        }
    }

    private static String toHex(byte[] bytes, int maxBytes) {
        StringBuilder builder = new StringBuilder(maxBytes * 2);
        for (int index = 0; index < Math.min(bytes.length, maxBytes); index++) {
            builder.append(String.format(Locale.US, "%02x", bytes[index] & 0xFF));
        }
        return builder.toString();
    }

    static final class ProcessStateBlob {
        final String encoding;
        final String data;
        final int originalBytes;
        final int storedBytes;
        final boolean truncated;
        final String sha256;

        private ProcessStateBlob(
                String encoding,
                String data,
                int originalBytes,
                int storedBytes,
                boolean truncated,
                String sha256
        ) {
            this.encoding = encoding;
            this.data = data;
            this.originalBytes = originalBytes;
            this.storedBytes = storedBytes;
            this.truncated = truncated;
            this.sha256 = sha256;
        }

        static ProcessStateBlob empty() {
            return new ProcessStateBlob("none", "", 0, 0, false, "");
        }

        static ProcessStateBlob fromBytes(byte[] bytes) {
            if (bytes == null || bytes.length == 0) return empty();
            int stored = Math.min(bytes.length, MAX_STORED_BYTES);
            byte[] prefix = Arrays.copyOf(bytes, stored);
            return new ProcessStateBlob(
                    "base64",
                    Base64.getEncoder().encodeToString(prefix),
                    bytes.length,
                    stored,
                    bytes.length > stored,
                    sha256Hex(bytes)
            );
        }

        static ProcessStateBlob fromJson(JSONObject root) {
            if (root == null) return empty();
            return new ProcessStateBlob(
                    root.optString("encoding", "none"),
                    root.optString("data", ""),
                    root.optInt("originalBytes", 0),
                    root.optInt("storedBytes", 0),
                    root.optBoolean("truncated", false),
                    root.optString("sha256", "")
            );
        }

        JSONObject toJson() throws Exception {
            JSONObject root = new JSONObject();
            root.put("encoding", encoding);
            root.put("data", data);
            root.put("originalBytes", originalBytes);
            root.put("storedBytes", storedBytes);
            root.put("truncated", truncated);
            root.put("sha256", sha256);
            return root;
        }
    }

    static final class TraceArtifact {
        final String capability;
        final String state;
        final String artifactFile;
        final String contentEncoding;
        final long originalReadBytes;
        final int storedRawBytes;
        final long storedFileBytes;
        final boolean truncated;
        final String sha256;
        final long capturedAtMs;
        final String error;

        TraceArtifact(
                String capability,
                String state,
                String artifactFile,
                String contentEncoding,
                long originalReadBytes,
                int storedRawBytes,
                long storedFileBytes,
                boolean truncated,
                String sha256,
                long capturedAtMs,
                String error
        ) {
            this.capability = sanitizeLine(capability, 96);
            this.state = sanitizeLine(state, 48);
            this.artifactFile = sanitizeLine(artifactFile, 192);
            this.contentEncoding = sanitizeLine(contentEncoding, 48);
            this.originalReadBytes = safeUnsigned(originalReadBytes);
            this.storedRawBytes = Math.max(0, storedRawBytes);
            this.storedFileBytes = safeUnsigned(storedFileBytes);
            this.truncated = truncated;
            this.sha256 = sanitizeLine(sha256, 64);
            this.capturedAtMs = safeUnsigned(capturedAtMs);
            this.error = sanitizeLine(error, 256);
        }

        static TraceArtifact notApplicable() {
            return notApplicableFor("NOT_APPLICABLE_FOR_REASON");
        }

        static TraceArtifact notApplicableFor(String capability) {
            return new TraceArtifact(capability, NOT_APPLICABLE_STATE, "", "", 0L, 0, 0L, false, "", 0L, "");
        }

        static TraceArtifact notCaptured(String capability) {
            return new TraceArtifact(capability, NOT_CAPTURED_STATE, "", "", 0L, 0, 0L, false, "", 0L, "");
        }

        static TraceArtifact missingOrOverwritten(String capability, long timestampMs) {
            return new TraceArtifact(capability, MISSING_STATE, "", "", 0L, 0, 0L, false, "", timestampMs, "");
        }

        static TraceArtifact failed(String capability, long timestampMs, String error) {
            return new TraceArtifact(capability, FAILED_STATE, "", "", 0L, 0, 0L, false, "", timestampMs, error);
        }

        TraceArtifact available(
                String artifactFile,
                String contentEncoding,
                long originalReadBytes,
                int storedRawBytes,
                long storedFileBytes,
                boolean truncated,
                String sha256,
                long timestampMs
        ) {
            return new TraceArtifact(
                    capability,
                    AVAILABLE_STATE,
                    artifactFile,
                    contentEncoding,
                    originalReadBytes,
                    storedRawBytes,
                    storedFileBytes,
                    truncated,
                    sha256,
                    timestampMs,
                    ""
            );
        }

        TraceArtifact pruned() {
            return new TraceArtifact(
                    capability,
                    PRUNED_STATE,
                    "",
                    "",
                    originalReadBytes,
                    storedRawBytes,
                    0L,
                    truncated,
                    sha256,
                    capturedAtMs,
                    "artifact removed by local retention"
            );
        }

        static TraceArtifact fromJson(JSONObject root) {
            if (root == null) return notApplicable();
            return new TraceArtifact(
                    root.optString("capability", ""),
                    root.optString("state", NOT_APPLICABLE_STATE),
                    root.optString("artifactFile", ""),
                    root.optString("contentEncoding", ""),
                    root.optLong("originalReadBytes", 0L),
                    root.optInt("storedRawBytes", 0),
                    root.optLong("storedFileBytes", 0L),
                    root.optBoolean("truncated", false),
                    root.optString("sha256", ""),
                    root.optLong("capturedAtMs", 0L),
                    root.optString("error", "")
            );
        }

        JSONObject toJson() throws Exception {
            JSONObject root = new JSONObject();
            root.put("capability", capability);
            root.put("state", state);
            root.put("artifactFile", artifactFile);
            root.put("contentEncoding", contentEncoding);
            root.put("originalReadBytes", originalReadBytes);
            root.put("storedRawBytes", storedRawBytes);
            root.put("storedFileBytes", storedFileBytes);
            root.put("truncated", truncated);
            root.put("sha256", sha256);
            root.put("capturedAtMs", capturedAtMs);
            root.put("error", error);
            return root;
        }
    }

    static final class HostBuildInfo {
        final String hostVersionName;
        final long hostVersionCode;
        final long installTimeMs;
        final int androidApi;
        final String manufacturer;
        final String model;

        HostBuildInfo(
                String hostVersionName,
                long hostVersionCode,
                long installTimeMs,
                int androidApi,
                String manufacturer,
                String model
        ) {
            this.hostVersionName = hostVersionName == null ? "" : hostVersionName;
            this.hostVersionCode = hostVersionCode;
            this.installTimeMs = installTimeMs;
            this.androidApi = androidApi;
            this.manufacturer = manufacturer == null ? "" : manufacturer;
            this.model = model == null ? "" : model;
        }
    }
}
