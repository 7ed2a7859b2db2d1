/*
 * Holds one immutable diagnostic record made through a fluent Builder. The setters store raw
 * values, and build hands the Builder to the private constructor, which caps each string at 4096
 * characters and reduces the failing host to a bare lowercase host. summary joins five fields with
 * '|'. toJson emits only the fields that were set, using sentinel defaults (MIN_VALUE status, -1
 * duration and count, null flag) to tell when a number was never given.
 */
package com.multi.appspace.runtime.client.diagnostics;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class DiagnosticEvent {
    private static final int MAX_VALUE_LENGTH = 4096;
    private static final int MAX_HOST_LENGTH = 512;

    /**
     * A shared instance holding every Builder default; all its fields are final, so it can be
     * reused anywhere.
     */
    public static final DiagnosticEvent EMPTY = builder().build();

    private final String stage;
    private final String route;
    private final String fallback;
    private final String component;
    private final String operation;
    private final String result;
    private final String networkType;
    private final String transport;
    private final String failingHost;
    private final String policySource;
    private final String feature;
    private final String errorCode;
    private final int httpStatus;
    private final long durationMs;
    private final long occurrenceCount;
    /**
     * Boxed so that null can mean unset, apart from true and false.
     */
    private final Boolean returnedToGuestTask;

    private DiagnosticEvent(Builder builder) {
        stage = truncate(builder.stage, MAX_VALUE_LENGTH);
        route = truncate(builder.route, MAX_VALUE_LENGTH);
        fallback = truncate(builder.fallback, MAX_VALUE_LENGTH);
        component = truncate(builder.component, MAX_VALUE_LENGTH);
        operation = truncate(builder.operation, MAX_VALUE_LENGTH);
        result = truncate(builder.result, MAX_VALUE_LENGTH);
        networkType = truncate(builder.networkType, MAX_VALUE_LENGTH);
        transport = truncate(builder.transport, MAX_VALUE_LENGTH);
        // Unlike the other strings, this one is parsed by extractHost as well as capped, so a
        // URL's path, query and credentials are not kept.
        failingHost = extractHost(builder.failingHost);
        policySource = truncate(builder.policySource, MAX_VALUE_LENGTH);
        feature = truncate(builder.feature, MAX_VALUE_LENGTH);
        errorCode = truncate(builder.errorCode, MAX_VALUE_LENGTH);
        httpStatus = builder.httpStatus;
        durationMs = builder.durationMs;
        occurrenceCount = builder.occurrenceCount;
        returnedToGuestTask = builder.returnedToGuestTask;
    }

    private static String truncate(String value, int maxLength) {
        return StringLimiter.limit(value, maxLength);
    }

    public static Builder builder() {
        return new Builder();
    }

    String summary() {
        // A null field prints as the text null, e.g. a record with only stage "x" set gives
        // x|null|null|null|null.
        return stage + "|" + route + "|" + component + "|" + operation + "|" + feature;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        putIfPresent(json, "stage", stage);
        putIfPresent(json, "route", route);
        putIfPresent(json, "fallback", fallback);
        putIfPresent(json, "component", component);
        putIfPresent(json, "operation", operation);
        putIfPresent(json, "result", result);
        putIfPresent(json, "networkType", networkType);
        putIfPresent(json, "transport", transport);
        putIfPresent(json, "failingHost", failingHost);
        putIfPresent(json, "policySource", policySource);
        putIfPresent(json, "feature", feature);
        // MIN_VALUE means unset, so a real status of MIN_VALUE is never reported; negative durations
        // and counts are likewise dropped.
        putIfPresent(json, "errorCode", errorCode);
        if (httpStatus != Integer.MIN_VALUE) json.put("httpStatus", httpStatus);
        if (durationMs >= 0) json.put("durationMs", durationMs);
        if (occurrenceCount >= 0) json.put("occurrenceCount", occurrenceCount);
        if (returnedToGuestTask != null) json.put("returnedToGuestTask", returnedToGuestTask.booleanValue());
        return json;
    }

    private static void putIfPresent(JSONObject json, String key, String value) throws JSONException {
        // Empty strings are skipped like nulls, so the key is left out instead of being written
        // blank.
        if (value != null && !value.isEmpty()) json.put(key, value);
    }

    static String extractHost(String uriText) {
        // The input is cut to 512 characters before parsing, then trimmed and lowercased with a
        // fixed locale, so case mapping does not depend on the device language.
        String value = truncate(uriText, MAX_HOST_LENGTH).trim().toLowerCase(Locale.US);
        // Drops everything up to and including the first "://", or a leading "//" for a
        // scheme-relative URL.
        int schemeIndex = value.indexOf("://");
        if (schemeIndex >= 0) {
            value = value.substring(schemeIndex + 3);
        } else if (value.startsWith("//")) {
            value = value.substring(2);
        }

        int end = value.length();
        // The host ends at the earliest '/', '?' or '#'; if none is present, the whole remainder
        // is kept.
        for (char delimiter : new char[] {'/', '?', '#'}) {
            int index = value.indexOf(delimiter);
            if (index >= 0 && index < end) end = index;
        }
        value = value.substring(0, end);
        int at = value.lastIndexOf('@');
        // lastIndexOf strips any user-info before the final '@', even when that user-info has an
        // '@' of its own.
        if (at >= 0) value = value.substring(at + 1);

        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') ||
                    c == '.' || c == '-' || c == ':' || c == '[' || c == ']') {
                out.append(c);
            }
        }
        return out.toString();
    }

    public static final class Builder {
        private String stage;
        private String route;
        private String fallback;
        private String component;
        private String operation;
        private String result;
        private String networkType;
        private String transport;
        private String failingHost;
        private String policySource;
        private String feature;
        private String errorCode;
        /**
         * These are sentinels read by toJson: MIN_VALUE and -1 mean the value was never set, so
         * the matching keys are left out.
         */
        private int httpStatus = Integer.MIN_VALUE;
        private long durationMs = -1L;
        private long occurrenceCount = -1L;
        private Boolean returnedToGuestTask;

        public Builder stage(String value) { stage = value; return this; }
        public Builder route(String value) { route = value; return this; }
        public Builder fallback(String value) { fallback = value; return this; }
        public Builder component(String value) { component = value; return this; }
        public Builder operation(String value) { operation = value; return this; }
        public Builder result(String value) { result = value; return this; }
        public Builder setNetworkType(String value) { networkType = value; return this; }
        public Builder setTransport(String value) { transport = value; return this; }
        public Builder setFailingHost(String value) { failingHost = value; return this; }
        public Builder policySource(String value) { policySource = value; return this; }
        public Builder feature(String value) { feature = value; return this; }
        public Builder errorCode(String value) { errorCode = value; return this; }
        public Builder setHttpStatus(int value) { httpStatus = value; return this; }
        public Builder durationMs(long value) { durationMs = value; return this; }
        public Builder setOccurrenceCount(long value) { occurrenceCount = value; return this; }
        /**
         * This setter takes a primitive, so once it is called the flag cannot be set back to null.
         */
        public Builder setReturnedToGuestTask(boolean value) { returnedToGuestTask = value; return this; }

        /**
         * Each call makes a new record from the Builder's current values, so the Builder can be
         * changed and built again.
         */
        public DiagnosticEvent build() {
            return new DiagnosticEvent(this);
        }
    }
}
