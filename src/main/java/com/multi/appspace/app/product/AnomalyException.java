/*
 * Rebuilds a runtime exception from a JSON anomaly report, so the report's recorded exception and
 * stack frames appear where the exception is logged or thrown. fromJson builds a one-line message
 * from top-level fields and the optional "context" object. It appends fallback fields only for the
 * Binder fallback code. It then wraps a PrimaryCause that carries the reported exception class,
 * message and frames. That cause's chain is built recursively from the "causes" array, and each
 * level gets its own parsed frames. The outer exception reuses the primary frames, so its trace
 * shows the reported location instead of the point where fromJson ran.
 */
package com.multi.appspace.app.product;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class AnomalyException extends RuntimeException {
    private AnomalyException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Surfaces the observable effect of a degraded Binder call next to its structured
     * anomaly ID.
     */
    static String appendFallbackDetails(String title, String anomalyCode,
            String operation, String fallback, String result, String policy) {
        String safeTitle = title == null ? "" : title;
        // Only this exact code gets the extra fields; any other code, including null, returns the
        // title unchanged, with a null title turned into an empty string.
        if (!"binder.contract_fallback".equals(anomalyCode)) return safeTitle;
        return safeTitle + " operation=" + nullToEmpty(operation)
                + " fallback=" + nullToEmpty(fallback)
                + " result=" + nullToEmpty(result)
                + " policy=" + nullToEmpty(policy);
    }

    private static Throwable buildCauseChain(JSONArray causes, int index) {
        if (causes == null || index >= causes.length()) {
            return null;
        }

        JSONObject causeData = causes.optJSONObject(index);
        // Recursing before building means the chain is assembled from the end: index 0 becomes the
        // outermost cause and the last entry the innermost. Depth equals the array length.
        Throwable parent = buildCauseChain(causes, index + 1);
        if (causeData == null) {
            // A non-object entry is dropped and its successor is linked directly, e.g. causes [A,
            // null, B] yields A caused by B.
            return parent;
        }

        ChainedCause cause = new ChainedCause(
                causeData.optString("exceptionClassName", "unknown")
                        + ": "
                        + causeData.optString("exceptionMessage", ""),
                parent);
        cause.setStackTrace(parseStackFrames(causeData.optJSONArray("stackFrames")));
        return cause;
    }

    static AnomalyException fromJson(JSONObject anomaly) {
        JSONObject context = anomaly.optJSONObject("context");
        String code = anomaly.optString("anomalyCode", "runtime.unknown");
        String message = "code=" + code
                + " severity=" + anomaly.optString("severity", "ERROR")
                + " role=" + anomaly.optString("processRole", "unknown")
                + " guest=" + anomaly.optString("guestPackage", "")
                + " flow=" + anomaly.optString("flowId", "")
                + " stage=" + (context == null ? "" : context.optString("stage", ""))
                + " route=" + (context == null ? "" : context.optString("route", ""))
                + " count=" + anomaly.optInt("occurrenceCount", 1)
                + " id=" + anomaly.optString("anomalyId", "unknown");
        // With no context object every fallback field becomes empty, so a fallback code still
        // appends the four keys with blank values.
        message = appendFallbackDetails(message, code,
                context == null ? "" : context.optString("operation", ""),
                context == null ? "" : context.optString("fallback", ""),
                context == null ? "" : context.optString("result", ""),
                context == null ? "" : context.optString("policySource", ""));

        StackTraceElement[] stackFrames = parseStackFrames(anomaly.optJSONArray("stackFrames"));
        Throwable cause = buildCauseChain(anomaly.optJSONArray("causes"), 0);
        PrimaryCause primaryCause = new PrimaryCause(
                anomaly.optString("exceptionClassName", "unknown")
                        + ": "
                        + anomaly.optString("exceptionMessage", ""),
                cause);
        primaryCause.setStackTrace(stackFrames);

        AnomalyException error = new AnomalyException(message, primaryCause);
        // The same frame array is set on both the wrapper and the primary cause; an empty array
        // leaves both with no trace rather than the trace of this method.
        error.setStackTrace(stackFrames);
        return error;
    }

    private static StackTraceElement[] parseStackFrames(JSONArray stackFrames) {
        if (stackFrames == null || stackFrames.length() == 0) {
            return new StackTraceElement[0];
        }

        List<StackTraceElement> frames = new ArrayList<>();
        // At most 128 entries are examined. Skipped non-object entries still count toward that
        // limit, so 130 entries with 2 nulls among the first 128 give 126 frames.
        int limit = Math.min(stackFrames.length(), 128);
        for (int index = 0; index < limit; index++) {
            JSONObject frame = stackFrames.optJSONObject(index);
            if (frame == null) {
                continue;
            }
            frames.add(new StackTraceElement(
                    frame.optString("className", "unknown"),
                    frame.optString("methodName", "unknown"),
                    frame.optString("fileName", null),
                    frame.optInt("lineNumber", -1)));
        }
        return frames.toArray(new StackTraceElement[0]);
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Separate private types let a printed chain show which level is the reported exception and
     * which are its chained causes.
     */
    private static final class PrimaryCause extends RuntimeException {
        PrimaryCause(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private static final class ChainedCause extends RuntimeException {
        ChainedCause(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
