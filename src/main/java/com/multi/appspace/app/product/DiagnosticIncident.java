/*
 * Holds one diagnostic incident: a JSON payload, descriptive strings and tags, and an
 * IncidentSections bundle of evidence lists. It also supplies deterministic JSON serialization and
 * truncated SHA-256 fingerprints. canonicalJson feeds fingerprintJson, which contentFingerprint
 * uses, and toRecordJson stamps that fingerprint plus record metadata onto a copy of the payload.
 * Instances are effectively read-only: lists are copied into unmodifiable wrappers and null inputs
 * become empty values, though payload and extras are kept by reference.
 */
package com.multi.appspace.app.product;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Diagnostic incident with its JSON payload and the evidence sections collected for it.
 */
final class DiagnosticIncident {
    /**
     * Written as schemaVersion by toRecordJson, together with RECORD_TYPE as recordType.
     */
    static final int SCHEMA_VERSION = 1;
    static final String RECORD_TYPE = "diagnostic_incident";

    final String incidentId;
    final long recordedAtMs;
    final boolean complete;
    final String subject;
    final String source;
    final String trigger;
    final List<String> tags;
    final JSONObject payload;
    final IncidentSections sections;

    DiagnosticIncident(
            String incidentId,
            long recordedAtMs,
            boolean complete,
            String subject,
            String source,
            String trigger,
            List<String> tags,
            JSONObject payload,
            IncidentSections sections
    ) {
        // Null strings become "" and a negative timestamp becomes 0, so readers never need null
        // checks.
        this.incidentId = nullToEmpty(incidentId);
        this.recordedAtMs = Math.max(0L, recordedAtMs);
        this.complete = complete;
        this.subject = nullToEmpty(subject);
        this.source = nullToEmpty(source);
        this.trigger = nullToEmpty(trigger);
        // The tags list is copied, so later changes to the caller's list do not leak in.
        this.tags = tags == null
                ? Collections.<String>emptyList()
                : Collections.unmodifiableList(new ArrayList<String>(tags));
        // The payload is not copied, so edits made through the caller's reference remain visible
        // here.
        this.payload = payload == null ? new JSONObject() : payload;
        this.sections = sections == null ? IncidentSections.empty() : sections;
    }

    /**
     * Produces a stable string for equal JSON content regardless of key insertion order. Object
     * keys are sorted and each value is rendered recursively; array order is kept. For example,
     * {"b":1,"a":[true,"x"]} becomes {"a":[true,"x"],"b":1}.
     */
    static String canonicalJson(Object value) {
        // Java null and JSONObject.NULL both render as the bare token null.
        if (value == null || value == JSONObject.NULL) return "null";
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            List<String> names = new ArrayList<String>();
            Iterator<String> iterator = object.keys();
            while (iterator.hasNext()) {
                names.add(iterator.next());
            }
            Collections.sort(names);
            StringBuilder out = new StringBuilder("{");
            for (int i = 0; i < names.size(); i++) {
                if (i > 0) out.append(',');
                String name = names.get(i);
                out.append(JSONObject.quote(name)).append(':').append(canonicalJson(object.opt(name)));
            }
            return out.append('}').toString();
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            StringBuilder out = new StringBuilder("[");
            for (int i = 0; i < array.length(); i++) {
                if (i > 0) out.append(',');
                out.append(canonicalJson(array.opt(i)));
            }
            return out.append(']').toString();
        }
        // Anything that is not a number, boolean, object or array is rendered as a quoted string
        // via String.valueOf.
        if (value instanceof Number || value instanceof Boolean) return String.valueOf(value);
        return JSONObject.quote(String.valueOf(value));
    }

    /**
     * Hashes the canonical form, so two payloads with the same keys and values give the same
     * 32-hex-char result (the first 16 digest bytes).
     */
    static String fingerprintJson(JSONObject payload) {
        return sha256Hex(canonicalJson(payload == null ? new JSONObject() : payload).getBytes(StandardCharsets.UTF_8), 16);
    }

    /**
     * Order-sensitive: ["a","b"] hashes "diagnostic-incident-v1|a|b", while ["b","a"] gives a
     * different value. A null id contributes an empty segment, and a null or empty list hashes
     * only the prefix. The result keeps 12 digest bytes, i.e. 24 hex chars.
     */
    static String fingerprintIds(List<String> ids) {
        StringBuilder material = new StringBuilder("diagnostic-incident-v1");
        if (ids != null) {
            for (String id : ids) {
                material.append('|').append(nullToEmpty(id));
            }
        }
        return sha256Hex(material.toString().getBytes(StandardCharsets.UTF_8), 12);
    }

    /**
     * Covers only the payload. Revision, timestamps and the other fields added by toRecordJson do
     * not affect it.
     */
    String contentFingerprint() {
        return fingerprintJson(payload);
    }

    JSONObject toRecordJson(String storedIncidentId, int revision, long eventCreatedAtMs, long eventEnrichedAtMs) throws Exception {
        // Round-trips through a string so the added keys land on a fresh object and the held
        // payload stays unchanged. Payload keys with the same names as the added ones are
        // overwritten.
        JSONObject json = new JSONObject(payload.toString());
        json.put("schemaVersion", SCHEMA_VERSION);
        json.put("recordType", RECORD_TYPE);
        json.put("incidentId", nullToEmpty(storedIncidentId));
        // A revision below 1 is stored as 1; for example, 0 becomes 1. Negative timestamps are
        // stored as 0.
        json.put("revision", Math.max(1, revision));
        json.put("createdAtMs", Math.max(0L, eventCreatedAtMs));
        json.put("enrichedAtMs", Math.max(0L, eventEnrichedAtMs));
        // Computed from the original payload, so it does not include the metadata just added.
        json.put("contentFingerprint", contentFingerprint());
        return json;
    }

    static JSONArray toJsonArray(List<String> values) {
        JSONArray array = new JSONArray();
        if (values != null) {
            for (String value : values) array.put(value);
        }
        return array;
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Keeps the first maxBytes digest bytes as two lowercase hex digits each.
     */
    private static String sha256Hex(byte[] bytes, int maxBytes) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
            StringBuilder builder = new StringBuilder(maxBytes * 2);
            for (int i = 0; i < Math.min(maxBytes, digest.length); i++) {
                builder.append(String.format(Locale.US, "%02x", digest[i] & 0xFF));
            }
            return builder.toString();
        } catch (Throwable ignored) {
            // Without SHA-256, fall back to a FNV-1a hash.
            long hash = 0xCBF29CE484222325L;
            for (byte b : bytes) {
                hash = (hash ^ (b & 0xFFL)) * 0x100000001B3L;
            }
            // The fallback ignores maxBytes and always yields the 64-bit hash zero-padded to 24
            // hex digits.
            return String.format(Locale.US, "%024x", hash);
        }
    }

    /**
     * Groups the evidence lists gathered for an incident. Every list is non-null and unmodifiable
     * after construction.
     */
    static final class IncidentSections {
        final List<ExitInfoRecord> exits;
        final List<JSONObject> launchEvents;
        final List<JSONObject> identities;
        final List<JSONObject> systemMemory;
        final List<JSONObject> processMemory;
        final List<JSONObject> trimMemory;
        final List<JSONObject> usageSnapshots;
        final List<JSONObject> javaCrashes;
        final List<JSONObject> nativeCrashes;
        final List<JSONObject> runtimeAnomalies;
        final List<DiagnosticSession> diagnosticSessions;
        final JSONObject extras;

        IncidentSections(
                List<ExitInfoRecord> exits,
                List<JSONObject> launchEvents,
                List<JSONObject> identities,
                List<JSONObject> systemMemory,
                List<JSONObject> processMemory,
                List<JSONObject> trimMemory,
                List<JSONObject> usageSnapshots,
                List<JSONObject> javaCrashes,
                List<JSONObject> nativeCrashes,
                List<JSONObject> runtimeAnomalies,
                List<DiagnosticSession> diagnosticSessions,
                JSONObject extras
        ) {
            this.exits = copyOf(exits);
            this.launchEvents = copyOf(launchEvents);
            this.identities = copyOf(identities);
            this.systemMemory = copyOf(systemMemory);
            this.processMemory = copyOf(processMemory);
            this.trimMemory = copyOf(trimMemory);
            this.usageSnapshots = copyOf(usageSnapshots);
            this.javaCrashes = copyOf(javaCrashes);
            this.nativeCrashes = copyOf(nativeCrashes);
            this.runtimeAnomalies = copyOf(runtimeAnomalies);
            this.diagnosticSessions = copyOf(diagnosticSessions);
            // Extras defaults to an empty object but is otherwise kept by reference.
            this.extras = extras == null ? new JSONObject() : extras;
        }

        /**
         * Shorter form for callers without launch events or diagnostic sessions; both of those
         * lists are set to empty.
         */
        IncidentSections(
                List<ExitInfoRecord> exits,
                List<JSONObject> identities,
                List<JSONObject> systemMemory,
                List<JSONObject> processMemory,
                List<JSONObject> trimMemory,
                List<JSONObject> usageSnapshots,
                List<JSONObject> javaCrashes,
                List<JSONObject> nativeCrashes,
                List<JSONObject> runtimeAnomalies,
                JSONObject extras
        ) {
            this(exits, Collections.<JSONObject>emptyList(), identities, systemMemory, processMemory, trimMemory,
                    usageSnapshots, javaCrashes, nativeCrashes, runtimeAnomalies, Collections.<DiagnosticSession>emptyList(), extras);
        }

        static IncidentSections empty() {
            return new IncidentSections(
                    Collections.<ExitInfoRecord>emptyList(), Collections.<JSONObject>emptyList(),
                    Collections.<JSONObject>emptyList(), Collections.<JSONObject>emptyList(),
                    Collections.<JSONObject>emptyList(), Collections.<JSONObject>emptyList(),
                    Collections.<JSONObject>emptyList(), Collections.<JSONObject>emptyList(),
                    Collections.<JSONObject>emptyList(), new JSONObject());
        }

        /**
         * A null or empty input shares the immutable empty list. Anything else is copied, so later
         * changes by the caller are not seen.
         */
        private static <T> List<T> copyOf(List<T> values) {
            return values == null || values.isEmpty()
                    ? Collections.<T>emptyList()
                    : Collections.unmodifiableList(new ArrayList<T>(values));
        }

        /**
         * Reports the size of each section under a fixed key, plus diagnosticSessionEvents, the
         * total of events.size() across all sessions.
         */
        JSONObject countsJson() {
            JSONObject counts = new JSONObject();
            // Any failure is swallowed, so the object may be returned with only the keys written
            // before the error.
            try {
                counts.put("exitInfo", exits.size());
                counts.put("launchEvents", launchEvents.size());
                counts.put("identity", identities.size());
                counts.put("systemMemory", systemMemory.size());
                counts.put("processMemory", processMemory.size());
                counts.put("trimMemory", trimMemory.size());
                counts.put("usageSnapshots", usageSnapshots.size());
                counts.put("javaCrashes", javaCrashes.size());
                counts.put("nativeCrashes", nativeCrashes.size());
                counts.put("runtimeAnomalies", runtimeAnomalies.size());
                counts.put("diagnosticSessions", diagnosticSessions.size());
                int sessionEvents = 0;
                for (DiagnosticSession session : diagnosticSessions) sessionEvents += session.events.size();
                counts.put("diagnosticSessionEvents", sessionEvents);
            } catch (Throwable ignored) {
            }
            return counts;
        }
    }
}
