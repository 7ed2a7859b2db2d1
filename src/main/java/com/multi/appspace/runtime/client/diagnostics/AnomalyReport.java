/*
 * Holds one anomaly's fields and turns them into a UTF-8 JSON payload no larger than
 * MAX_PAYLOAD_BYTES where possible. toBytes calls encode up to three times, each time with tighter
 * limits on stack frames, cause depth and string lengths. encode threads a one-element boolean
 * array through truncate, truncateMessage, stackFramesToJson and causesToJson, and any of them can
 * set it, so the output's "truncated" flag reports any cut made anywhere in the report. The
 * top-level exception fills exceptionClassName, exceptionMessage and stackFrames, and the array
 * "causes" holds only the exceptions reached through getCause.
 */
package com.multi.appspace.runtime.client.diagnostics;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AnomalyReport {
    /**
     * Written as the "magic" field of every payload, together with SCHEMA_VERSION.
     */
    public static final String MAGIC = "APP_SPACE_RUNTIME_ANOMALY";
    /**
     * Compared against the encoded byte length, not the character count, so multi-byte UTF-8 text
     * uses up the budget faster than ASCII.
     */
    public static final int MAX_PAYLOAD_BYTES = 64 * 1024;
    public static final int SCHEMA_VERSION = 1;
    /** Seven days in milliseconds. */
    public static final long MAX_AGE_MS = 604800000L;

    /**
     * First-tier limits used by toBytes; the smaller fallback tiers pass their own literal values
     * to encode.
     */
    private static final int MAX_CAUSE_DEPTH = 4;
    private static final int MAX_STACK_FRAMES = 128;
    private static final int MAX_STRING_CHARS = 4 * 1024;
    private static final int MAX_MESSAGE_CHARS = 8 * 1024;

    private final String anomalyId;
    private final String anomalyCode;
    private final RuntimeAnomaly.Severity severity;
    private final long timestampMs;
    private final long uptimeMs;
    private final String processRole;
    private final String physicalProcess;
    private final String guestPackage;
    private final String guestProcess;
    private final int userId;
    private final int vuid;
    private final int vpid;
    private final long appVersionCode;
    private final String appVersionName;
    private final int sdkInt;
    private final String manufacturer;
    private final String model;
    private final String storageBackend;
    private final String fingerprint;
    private final int occurrenceCount;
    private final Throwable throwable;
    /**
     * Never null after construction, so encode can call context.toJson() without a check.
     */
    private final DiagnosticEvent context;

    /**
     * Package-private; values are stored as given, except that a null context becomes
     * DiagnosticEvent.EMPTY.
     */
    AnomalyReport(
            String anomalyId,
            String anomalyCode,
            RuntimeAnomaly.Severity severity,
            long timestampMs,
            long uptimeMs,
            String processRole,
            String physicalProcess,
            String guestPackage,
            String guestProcess,
            int userId,
            int vuid,
            int vpid,
            long appVersionCode,
            String appVersionName,
            int sdkInt,
            String manufacturer,
            String model,
            String storageBackend,
            String fingerprint,
            int occurrenceCount,
            Throwable throwable,
            DiagnosticEvent context) {
        this.anomalyId = anomalyId;
        this.anomalyCode = anomalyCode;
        this.severity = severity;
        this.timestampMs = timestampMs;
        this.uptimeMs = uptimeMs;
        this.processRole = processRole;
        this.physicalProcess = physicalProcess;
        this.guestPackage = guestPackage;
        this.guestProcess = guestProcess;
        this.userId = userId;
        this.vuid = vuid;
        this.vpid = vpid;
        this.appVersionCode = appVersionCode;
        this.appVersionName = appVersionName;
        this.sdkInt = sdkInt;
        this.manufacturer = manufacturer;
        this.model = model;
        this.storageBackend = storageBackend;
        this.fingerprint = fingerprint;
        this.occurrenceCount = occurrenceCount;
        this.throwable = throwable;
        this.context = context == null ? DiagnosticEvent.EMPTY : context;
    }

    /**
     * Cuts value to its first max chars and sets truncated[0] only when something was removed.
     * Null becomes "" without setting the flag. Example: a 5000-char class name with max 4096
     * keeps 4096 chars and flags the report.
     */
    private static String truncate(String value, int max, boolean[] truncated) {
        if (value == null) {
            return "";
        }
        if (value.length() <= max) {
            return value;
        }
        truncated[0] = true;
        return value.substring(0, Math.max(0, max));
    }

    /**
     * Length limiting is delegated to StringLimiter.limit. The flag is set only for non-null input
     * whose result differs from the input.
     */
    private static String truncateMessage(String value, int max, boolean[] truncated) {
        String result = StringLimiter.limit(value, max);
        if (value != null && !result.equals(value)) {
            truncated[0] = true;
        }
        return result;
    }

    /**
     * Walks the cause chain starting at the throwable passed in, at most maxDepth links deep. That
     * depth bound also stops a cyclic chain. Each cause gets at most min(maxFrames, 48) frames, so
     * even the first tier's 128-frame limit gives causes 48 frames. If a cause remains after the
     * loop, the flag is set. Example: six chained causes at depth 4 yields four entries and
     * truncated=true.
     */
    private static JSONArray causesToJson(
            Throwable throwable,
            int maxDepth,
            int maxFrames,
            int maxMessageChars,
            int maxStringChars,
            boolean[] truncated)
            throws JSONException {
        JSONArray causes = new JSONArray();
        int depth = 0;
        while (throwable != null && depth < maxDepth) {
            JSONObject cause = new JSONObject();
            cause.put("exceptionClassName", truncate(throwable.getClass().getName(), maxStringChars, truncated));
            cause.put("exceptionMessage", truncateMessage(throwable.getMessage(), maxMessageChars, truncated));
            cause.put("stackFrames", stackFramesToJson(throwable, Math.min(maxFrames, 48), maxStringChars, truncated));
            causes.put(cause);
            throwable = throwable.getCause();
            depth++;
        }
        if (throwable != null) {
            truncated[0] = true;
        }
        return causes;
    }

    /**
     * Keeps the first maxFrames frames, top of stack first; a negative limit is treated as 0. Line
     * numbers and the native flag are copied as is. Only the three string fields are cut. The flag
     * is set when the stack has more frames than were kept.
     */
    private static JSONArray stackFramesToJson(
            Throwable throwable,
            int maxFrames,
            int maxStringChars,
            boolean[] truncated)
            throws JSONException {
        JSONArray frames = new JSONArray();
        StackTraceElement[] stack = throwable != null ? throwable.getStackTrace() : null;
        int count = Math.min(stack == null ? 0 : stack.length, Math.max(0, maxFrames));
        for (int i = 0; i < count; i++) {
            StackTraceElement frame = stack[i];
            JSONObject jsonFrame = new JSONObject();
            jsonFrame.put("className", truncate(frame.getClassName(), maxStringChars, truncated));
            jsonFrame.put("methodName", truncate(frame.getMethodName(), maxStringChars, truncated));
            jsonFrame.put("fileName", truncate(frame.getFileName(), maxStringChars, truncated));
            jsonFrame.put("lineNumber", frame.getLineNumber());
            jsonFrame.put("nativeMethod", frame.isNativeMethod());
            frames.put(jsonFrame);
        }
        if (stack != null && stack.length > count) {
            truncated[0] = true;
        }
        return frames;
    }

    private byte[] encode(
            int maxStackFrames,
            int maxCauseDepth,
            int maxMessageChars,
            int maxStringChars,
            boolean forceTruncated)
            throws JSONException {
        // Seeding with forceTruncated marks both fallback tiers as truncated even if none of their
        // fields was actually cut.
        boolean[] truncated = new boolean[]{forceTruncated};
        JSONObject json = new JSONObject();
        json.put("magic", MAGIC);
        json.put("schemaVersion", SCHEMA_VERSION);
        json.put("anomalyId", truncate(anomalyId, maxStringChars, truncated));
        json.put("anomalyCode", truncate(anomalyCode, maxStringChars, truncated));
        json.put("severity", severity.name());
        json.put("timestampMs", timestampMs);
        json.put("uptimeMs", uptimeMs);
        json.put("processRole", truncate(processRole, maxStringChars, truncated));
        json.put("physicalProcess", truncate(physicalProcess, maxStringChars, truncated));
        json.put("guestPackage", truncate(guestPackage, maxStringChars, truncated));
        json.put("guestProcess", truncate(guestProcess, maxStringChars, truncated));
        json.put("userId", userId);
        json.put("vuid", vuid);
        json.put("vpid", vpid);
        json.put("appVersionCode", appVersionCode);
        json.put("appVersionName", truncate(appVersionName, maxStringChars, truncated));
        json.put("sdkInt", sdkInt);
        json.put("manufacturer", truncate(manufacturer, maxStringChars, truncated));
        json.put("model", truncate(model, maxStringChars, truncated));
        json.put("storageBackend", storageBackend);
        json.put("fingerprint", truncate(fingerprint, maxStringChars, truncated));
        json.put("occurrenceCount", occurrenceCount);
        // Always written as 0 here; this class never sets another value.
        json.put("attemptCount", 0);
        json.put("context", context.toJson());

        JSONArray frames;
        JSONArray causes;
        // Without a throwable the same keys are still written, as empty strings and empty arrays,
        // so readers see a fixed set of keys.
        if (throwable != null) {
            json.put("exceptionClassName", truncate(throwable.getClass().getName(), maxStringChars, truncated));
            json.put("exceptionMessage", truncateMessage(throwable.getMessage(), maxMessageChars, truncated));
            frames = stackFramesToJson(throwable, maxStackFrames, maxStringChars, truncated);
            // Starts at getCause(), because the top throwable's own name, message and frames are
            // already in the top-level fields.
            causes = causesToJson(
                    throwable.getCause(),
                    maxCauseDepth,
                    maxStackFrames,
                    maxMessageChars,
                    maxStringChars,
                    truncated);
        } else {
            json.put("exceptionClassName", "");
            json.put("exceptionMessage", "");
            frames = new JSONArray();
            causes = new JSONArray();
        }
        json.put("stackFrames", frames);
        json.put("causes", causes);
        json.put("truncated", truncated[0]);
        // The byte array returned here is what toBytes measures against MAX_PAYLOAD_BYTES.
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Tries three tiers in turn: (128 frames, depth 4, 8 KB messages, 4 KB strings), then (48, 2,
     * 2 KB, 2 KB), then (12, 1, 512, 512). Example: a 70 KB first encoding is over the 64 KB cap,
     * so the second tier runs, and it is returned if it fits.
     */
    byte[] toBytes() throws JSONException {
        byte[] payload = encode(
                MAX_STACK_FRAMES,
                MAX_CAUSE_DEPTH,
                MAX_MESSAGE_CHARS,
                MAX_STRING_CHARS,
                false);
        if (payload.length <= MAX_PAYLOAD_BYTES) {
            return payload;
        }
        payload = encode(48, 2, 2 * 1024, 2 * 1024, true);
        if (payload.length <= MAX_PAYLOAD_BYTES) {
            return payload;
        }
        // The last tier is returned without a further size check.
        return encode(12, 1, 512, 512, true);
    }
}
