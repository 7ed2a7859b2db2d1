/*
 * Immutable value holding the outcome of one scan of stored diagnostic data: exit-info records,
 * several lists of JSON records, diagnostic sessions, free-form metadata and a ScanStats block of
 * counters. Both constructors normalize their input. They clamp the timestamp, turn null or empty
 * lists into a shared empty list, copy the rest into unmodifiable lists, and replace null metadata
 * or stats with fresh empty objects. empty builds a snapshot with no records for a given time.
 */
package com.multi.appspace.app.product;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

final class SessionSnapshot {
        /**
         * Never negative; see the clamp in the full constructor.
         */
        final long timestamp;
        /**
         * Every list field is non-null and unmodifiable, so adding to one throws
         * UnsupportedOperationException.
         */
        final List<ExitInfoRecord> sessions;
        final List<JSONObject> manifests;
        final List<JSONObject> eventFiles;
        final List<JSONObject> events;
        final List<JSONObject> corruptRecords;
        final List<JSONObject> capabilities;
        final List<JSONObject> staleManifests;
        final List<JSONObject> sessionStarts;
        final List<JSONObject> sessionEnds;
        final List<JSONObject> sessionSamples;
        final List<JSONObject> openManifests;
        final List<DiagnosticSession> eventRecords;
        /**
         * Unlike the lists, this object is not copied, so it is the caller's instance and stays
         * mutable.
         */
        final JSONObject metadata;
        final ScanStats stats;

        /**
         * Delegates with an empty eventRecords list, for callers that have no DiagnosticSession
         * entries.
         */
        SessionSnapshot(
                long timestamp,
                List<ExitInfoRecord> sessions,
                List<JSONObject> manifests,
                List<JSONObject> eventFiles,
                List<JSONObject> events,
                List<JSONObject> corruptRecords,
                List<JSONObject> capabilities,
                List<JSONObject> staleManifests,
                List<JSONObject> sessionStarts,
                List<JSONObject> sessionEnds,
                List<JSONObject> sessionSamples,
                List<JSONObject> openManifests,
                JSONObject metadata,
                ScanStats stats
        ) {
            this(
                    timestamp,
                    sessions,
                    manifests,
                    eventFiles,
                    events,
                    corruptRecords,
                    capabilities,
                    staleManifests,
                    sessionStarts,
                    sessionEnds,
                    sessionSamples,
                    openManifests,
                    Collections.<DiagnosticSession>emptyList(),
                    metadata,
                    stats
            );
        }

        SessionSnapshot(
                long timestamp,
                List<ExitInfoRecord> sessions,
                List<JSONObject> manifests,
                List<JSONObject> eventFiles,
                List<JSONObject> events,
                List<JSONObject> corruptRecords,
                List<JSONObject> capabilities,
                List<JSONObject> staleManifests,
                List<JSONObject> sessionStarts,
                List<JSONObject> sessionEnds,
                List<JSONObject> sessionSamples,
                List<JSONObject> openManifests,
                List<DiagnosticSession> eventRecords,
                JSONObject metadata,
                ScanStats stats
        ) {
            // Negative times are clamped; for example, -5 becomes 0 while 1200 stays 1200.
            this.timestamp = Math.max(0L, timestamp);
            // The copy detaches the snapshot from later changes to the caller's lists, but the
            // elements themselves, such as the JSONObjects, are shared.
            this.sessions = immutableCopy(sessions);
            this.manifests = immutableCopy(manifests);
            this.eventFiles = immutableCopy(eventFiles);
            this.events = immutableCopy(events);
            this.corruptRecords = immutableCopy(corruptRecords);
            this.capabilities = immutableCopy(capabilities);
            this.staleManifests = immutableCopy(staleManifests);
            this.sessionStarts = immutableCopy(sessionStarts);
            this.sessionEnds = immutableCopy(sessionEnds);
            this.sessionSamples = immutableCopy(sessionSamples);
            this.openManifests = immutableCopy(openManifests);
            this.eventRecords = immutableCopy(eventRecords);
            // Null metadata or stats are replaced with empty instances so readers need no null
            // checks.
            this.metadata = metadata != null ? metadata : new JSONObject();
            this.stats = stats != null ? stats : new ScanStats();
        }

        /**
         * Passes through the fourteen-argument constructor, so eventRecords ends up empty as well.
         */
        static SessionSnapshot empty(long timestamp) {
            return new SessionSnapshot(
                    timestamp,
                    Collections.<ExitInfoRecord>emptyList(),
                    Collections.<JSONObject>emptyList(),
                    Collections.<JSONObject>emptyList(),
                    Collections.<JSONObject>emptyList(),
                    Collections.<JSONObject>emptyList(),
                    Collections.<JSONObject>emptyList(),
                    Collections.<JSONObject>emptyList(),
                    Collections.<JSONObject>emptyList(),
                    Collections.<JSONObject>emptyList(),
                    Collections.<JSONObject>emptyList(),
                    Collections.<JSONObject>emptyList(),
                    new JSONObject(),
                    new ScanStats()
            );
        }

        /**
         * Null and empty inputs share the immutable Collections.emptyList. Other inputs get a
         * shallow ArrayList copy wrapped read-only.
         */
        private static <T> List<T> immutableCopy(List<T> source) {
            if (source == null || source.isEmpty()) {
                return Collections.emptyList();
            }
            return Collections.unmodifiableList(new ArrayList<>(source));
        }

        /**
         * Plain mutable counters and flags with no synchronization. They start at zero and false,
         * and the final reference in SessionSnapshot does not stop its fields from changing.
         */
        static final class ScanStats {
            int filesExamined;
            int filesAccepted;
            int corruptFiles;
            int corruptLines;
            int truncatedTails;
            int recordsDroppedByLimit;
            boolean capabilitiesReadable;
            int sessionDirectoriesExamined;
            int sessionManifestsAccepted;
            int sessionEventFilesAccepted;
            int sessionEventsAccepted;
            int staleOpenManifestsIgnored;
            long sessionBytesRead;
            boolean sessionsReadable;
            boolean sessionEvidencePartial;

            /**
             * Each key matches its field name. JSONObject.put is declared to throw JSONException;
             * any failure is swallowed and the object filled so far is returned.
             */
            JSONObject toJson() {
                JSONObject object = new JSONObject();
                try {
                    object.put("filesExamined", filesExamined);
                    object.put("filesAccepted", filesAccepted);
                    object.put("corruptFiles", corruptFiles);
                    object.put("corruptLines", corruptLines);
                    object.put("truncatedTails", truncatedTails);
                    object.put("recordsDroppedByLimit", recordsDroppedByLimit);
                    object.put("capabilitiesReadable", capabilitiesReadable);
                    object.put("sessionDirectoriesExamined", sessionDirectoriesExamined);
                    object.put("sessionManifestsAccepted", sessionManifestsAccepted);
                    object.put("sessionEventFilesAccepted", sessionEventFilesAccepted);
                    object.put("sessionEventsAccepted", sessionEventsAccepted);
                    object.put("staleOpenManifestsIgnored", staleOpenManifestsIgnored);
                    object.put("sessionBytesRead", sessionBytesRead);
                    object.put("sessionsReadable", sessionsReadable);
                    object.put("sessionEvidencePartial", sessionEvidencePartial);
                } catch (Throwable ignored) { }
                return object;
            }
        }
    }
