/*
 * Groups diagnostic evidence from a SessionSnapshot into short time clusters and turns each
 * cluster into a DiagnosticIncident with a structured JSON report. analyzeAt first turns exit
 * records, Java and native crash records, failed launches, legacy low-memory episodes, error-level
 * anomalies and an optional manual capture into EvidenceEvents. It sorts them by time and greedily
 * assigns each one to the nearest compatible EvidenceCluster. For each cluster, buildIncident
 * picks a primary event by score and derives memory, crash and launch windows from its timestamp.
 * It then pulls matching records from the other snapshot lists through the select helpers and
 * condenses them into summary objects and evidence-gap codes. Incidents come back newest first,
 * capped at MAX_CORRELATED_RECORDS, and no state survives between calls.
 */
package com.multi.appspace.app.product;

import android.app.ApplicationExitInfo;
import android.content.ComponentCallbacks2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static. No method here changes the snapshot's own lists, because each sort runs
 * on a list built locally.
 */
final class ExitReasonFilter {

    /**
     * The memory window runs from 15 minutes before the incident anchor to 2 minutes after it.
     * Host, wall-time, collector, process, usage and session records are selected within it, and
     * the launch window shares its start.
     */
    static final long MEMORY_LOOKBACK_MS = 15L * 60L * 1000L;
    static final long MEMORY_LOOKAHEAD_MS = 2L * 60L * 1000L;
    /**
     * The crash window runs from 5 minutes before the anchor to 30 seconds after it. Java crashes,
     * native records, anomalies and exit records are selected within it, and the lookback also
     * sets where the per-process growth window begins.
     */
    static final long CRASH_LOOKBACK_MS = 5L * 60L * 1000L;
    static final long CRASH_LOOKAHEAD_MS = 30L * 1000L;
    /**
     * The launch window ends only 2 seconds after the anchor, so a manifest record well after the
     * incident can still be picked up only through a session link window.
     */
    static final long LAUNCH_LOOKAHEAD_MS = 2L * 1000L;
    /**
     * A manifest record links to a session when its timestamp lies between 30 seconds before and
     * 30 seconds after the session's start. Both bounds are also written into each report's
     * correlationWindows.
     */
    static final long SESSION_LINK_BEFORE_MS = 30_000L;
    /**
     * Within this gap an event joins a cluster without any pid, package or process match. Four
     * times this value, 20 seconds, is the least span of successful system samples that
     * buildMemorySummary treats as a sufficient window.
     */
    static final long SAMPLE_GAP_MS = 5_000L;
    static final long SESSION_LINK_AFTER_MS = 30_000L;

    /**
     * Largest span from a cluster's first event, and largest distance to the
     * cluster, at which an event may still join that cluster.
     */
    static final long ATTRIBUTION_WINDOW_MS = 30_000L;
    /**
     * Cap on the incidents returned by analyzeAt. The newest ones are kept because the cut happens
     * after the newest-first sort.
     */
    static final int MAX_CORRELATED_RECORDS = 64;
    /**
     * Cap on the sessions attached to one incident. The ones whose lifetime lies closest to the
     * anchor win.
     */
    static final int MAX_SELECTED_SESSIONS = 4;

    /**
     * Scores pick a cluster's primary event, highest first: Java crash, complete native crash, ANR
     * exit, low-memory exit, other relevant exit, runtime anomaly, legacy low-memory episode,
     * launch failure, recovered native signal, irrelevant exit, manual capture.
     */
    private static final int SCORE_JAVA_CRASH = 100;
    private static final int SCORE_NATIVE_COMPLETE = 95;
    private static final int SCORE_EXIT_FATAL = 90;
    private static final int SCORE_EXIT_SEVERE = 85;
    private static final int SCORE_EXIT_HIGH = 75;
    private static final int SCORE_RUNTIME_ANOMALY = 65;
    private static final int SCORE_LEGACY_LOW_MEMORY = 60;
    private static final int SCORE_LAUNCH_FAILURE = 50;
    private static final int SCORE_NATIVE_RECOVERED = 35;
    private static final int SCORE_EXIT_DEFAULT = 20;
    private static final int SCORE_MANUAL_CAPTURE = 10;

    /**
     * Static helpers only; never instantiated.
     */
    private ExitReasonFilter() {
    }

    /**
     * Self exit, user request, user stop, package state change and package update are not
     * treated as failures.
     */
    static boolean isRelevantExitReason(int reason) {
        return reason != ApplicationExitInfo.REASON_EXIT_SELF
                && reason != ApplicationExitInfo.REASON_USER_REQUESTED
                && reason != ApplicationExitInfo.REASON_USER_STOPPED
                && reason != ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE
                && reason != ApplicationExitInfo.REASON_PACKAGE_UPDATED;
    }

    /**
     * Same as analyzeAt with 0, which adds no manual-capture event.
     */
    static List<DiagnosticIncident> analyze(SessionSnapshot snapshot) {
        return analyzeAt(snapshot, 0L);
    }

    /** @param manualCapturedAtMs time of a manual session capture, or 0 for none. */
    static List<DiagnosticIncident> analyzeAt(
            SessionSnapshot snapshot,
            long manualCapturedAtMs
    ) {
        // A null snapshot, or one that yields no events, gives an immutable empty list, so callers
        // must not add to the result in those cases.
        if (snapshot == null) {
            return Collections.emptyList();
        }
        List<EvidenceEvent> events = buildEvidenceEvents(snapshot, manualCapturedAtMs);
        if (events.isEmpty()) {
            return Collections.emptyList();
        }
        // Sorting by time and then by source id makes clustering deterministic. Because events
        // arrive in ascending time, a new event is never before an existing cluster's first event,
        // so distanceTo reduces to the gap after that cluster's last event, or 0.
        events.sort(Comparator
                .comparingLong(ExitReasonFilter::getTimestampKey)
                .thenComparing(ExitReasonFilter::getSourceIdKey));
        List<EvidenceCluster> clusters = new ArrayList<>();
        // Single greedy pass: each event goes to the accepting cluster with the smallest distance.
        // For example, with a cluster spanning 0 to 10 s, an event at 12 s has distance 2 s, which
        // is within SAMPLE_GAP_MS, so it joins without any identity match.
        for (EvidenceEvent event : events) {
            EvidenceCluster best = null;
            long bestDistance = Long.MAX_VALUE;
            for (EvidenceCluster cluster : clusters) {
                long distance = cluster.distanceTo(event.timestampMs);
                // The test uses <= rather than <, so on equal distances the cluster created later
                // in the list wins.
                if (distance <= bestDistance
                        && belongsToCluster(cluster, event, distance)) {
                    best = cluster;
                    bestDistance = distance;
                }
            }
            // When no cluster accepts the event it starts its own, so every event ends up in
            // exactly one cluster.
            if (best == null) {
                best = new EvidenceCluster();
                clusters.add(best);
            }
            best.addEvent(event);
        }
        List<DiagnosticIncident> incidents = new ArrayList<>();
        for (EvidenceCluster cluster : clusters) {
            // Any Throwable thrown while building one incident drops only that cluster; the
            // remaining clusters are still reported.
            try {
                incidents.add(buildIncident(cluster, snapshot));
            } catch (Throwable ignored) {
            }
        }
        // Orders by recordedAtMs descending, then by incidentId ascending, so equal times still
        // give a stable order.
        incidents.sort(Comparator
                .comparingLong(ExitReasonFilter::getReportTimeMs).reversed()
                .thenComparing(ExitReasonFilter::getReportId));
        // Copying the sublist keeps the returned list independent of the larger sorted list.
        if (incidents.size() > MAX_CORRELATED_RECORDS) {
            return new ArrayList<>(incidents.subList(
                    0,
                    MAX_CORRELATED_RECORDS
            ));
        }
        return incidents;
    }

    /**
     * Decides whether an event may join a cluster. The event may not push the cluster's span past
     * ATTRIBUTION_WINDOW_MS from its first event. Within SAMPLE_GAP_MS it joins on time alone;
     * farther away it needs a shared positive pid, guest package or physical process name.
     */
    private static boolean belongsToCluster(
            EvidenceCluster cluster,
            EvidenceEvent event,
            long distance
    ) {
        // The span limit is checked first, so even a very close event is refused once the span
        // would exceed 30 s. With a cluster first at 0 and last at 20 s, an event at 24 s joins on
        // time alone (span 24 s, distance 4 s), while one at 32 s is refused.
        if (event.timestampMs > cluster.firstTimestamp
                && event.timestampMs - cluster.firstTimestamp
                > ATTRIBUTION_WINDOW_MS) {
            return false;
        }
        if (distance <= SAMPLE_GAP_MS) {
            return true;
        }
        if (distance > ATTRIBUTION_WINDOW_MS) {
            return false;
        }
        // Only positive pids and non-empty names count as identity. A pid of -1 or an empty
        // package therefore never links an event, and the cluster sets hold only such values (see
        // addEvent).
        if (event.physicalPid > 0
                && cluster.physicalPids.contains(event.physicalPid)) {
            return true;
        }
        if (!event.guestPackage.isEmpty()
                && cluster.guestPackages.contains(event.guestPackage)) {
            return true;
        }
        return !event.physicalProcess.isEmpty()
                && cluster.physicalProcesses.contains(event.physicalProcess);
    }

    /**
     * Builds one incident. Sessions are selected first because their ids restrict most later
     * selections. Host records are next because they add packages, user ids and process instance
     * ids used by the selections after them. Summaries and gap codes are then derived from the
     * selected lists.
     */
    private static DiagnosticIncident buildIncident(
            EvidenceCluster cluster,
            SessionSnapshot snapshot
    ) throws Exception {
        // Sorts the cluster's events in place by time and then source id; this fixes the order of
        // the anchors array.
        cluster.events.sort(Comparator
                .comparingLong(ExitReasonFilter::getTimestamp)
                .thenComparing(ExitReasonFilter::getSourceId));
        // The primary event has the highest score. Ties go to the earliest timestamp, because the
        // negated time is maximised, and then to the greatest source id. For example, a Java crash
        // at 10 s beats an ANR exit at 8 s (100 over 90), so the anchor is 10 s.
        EvidenceEvent primary = Collections.max(cluster.events, Comparator
                .comparingInt(ExitReasonFilter::getPriority)
                .thenComparingLong(ExitReasonFilter::getNegatedTimestamp)
                .thenComparing(ExitReasonFilter::getSourceIdTiebreak));
        // Every window is measured from the anchor. For an anchor of 1,000,000 ms: memory runs
        // 100,000 to 1,120,000, crash runs 700,000 to 1,030,000, and launch runs 100,000 to
        // 1,002,000.
        long anchor = primary.timestampMs;
        long rawMemoryStart = anchor - MEMORY_LOOKBACK_MS;
        // Starts are clamped at 0 and ends use saturatingAdd, so an anchor near either end of the
        // long range cannot wrap around.
        long memoryStart = Math.max(0L, rawMemoryStart);
        long memoryEnd = saturatingAdd(anchor, MEMORY_LOOKAHEAD_MS);
        long crashStart = Math.max(0L, anchor - CRASH_LOOKBACK_MS);
        long crashEnd = saturatingAdd(anchor, CRASH_LOOKAHEAD_MS);
        long launchStart = Math.max(0L, rawMemoryStart);
        long launchEnd = saturatingAdd(anchor, LAUNCH_LOOKAHEAD_MS);
        // These are copies, so the host-record loop below can add packages and user ids without
        // changing the cluster's own sets. sampledPids is never extended, so pid matching stays
        // limited to pids seen in the cluster.
        Set<Integer> sampledPids = new HashSet<>(cluster.physicalPids);
        Set<String> linkedPackages = new HashSet<>(cluster.guestPackages);
        Set<Integer> linkedUserIds = collectUserIds(cluster);
        // observationTime is the snapshot timestamp; it is used both to filter sessions and to
        // measure each session's gap to the anchor.
        List<DiagnosticSession> sessions = selectSessions(
                snapshot.eventRecords,
                memoryStart,
                memoryEnd,
                anchor,
                linkedPackages,
                linkedUserIds,
                snapshot.timestamp
        );
        // These ids restrict host, wall-time, collector and process records; when the set is empty
        // those filters accept everything.
        Set<String> validSessionIds = collectValidSessionIds(sessions);
        List<JSONObject> allHostRecords = selectHostRecords(
                snapshot.staleManifests,
                memoryStart,
                memoryEnd,
                sampledPids,
                linkedPackages,
                validSessionIds
        );
        // Host records widen the linking keys: their process instance ids, guest packages and
        // non-negative user ids feed the collector, process and package selections that follow, so
        // this loop must run before them.
        Set<String> sampledProcessIds = new HashSet<>();
        for (JSONObject launch : allHostRecords) {
            String id = launch.optString("processInstanceId", "");
            if (!id.isEmpty()) {
                sampledProcessIds.add(id);
            }
            String packageName = launch.optString("guestPackageName", "");
            if (!packageName.isEmpty()) {
                linkedPackages.add(packageName);
            }
            addNonNegative(linkedUserIds, launch.optInt("guestUserId", -1));
        }
        // Session process ids are added only when they pass DiagnosticSession.isHexId with length
        // 24; other entries in the array are skipped.
        for (DiagnosticSession session : sessions) {
            JSONArray ids = session.json.optJSONArray("processInstanceIds");
            if (ids != null) {
                for (int index = 0; index < ids.length(); index++) {
                    String id = ids.optString(index, "");
                    if (DiagnosticSession.isHexId(id, 24)) {
                        sampledProcessIds.add(id);
                    }
                }
            }
        }
        // snapshot.sessionStarts records are matched by wallTimeMs and session id only. This list
        // is what buildMemorySummary reads as system memory samples and what collectEvidenceGaps
        // checks for SYSTEM_MEMORY_UNAVAILABLE.
        List<JSONObject> launchEvents = selectWallTimeRecords(
                snapshot.sessionStarts,
                memoryStart,
                memoryEnd,
                validSessionIds
        );
        // snapshot.sessionEnds records are keyed by collectorWallTimeMs. They feed the per-process
        // PSS trends and the PROCESS_MEMORY_UNAVAILABLE gap.
        List<JSONObject> samples = selectCollectorRecords(
                snapshot.sessionEnds,
                memoryStart,
                memoryEnd,
                sampledPids,
                linkedPackages,
                sampledProcessIds,
                validSessionIds
        );
        // snapshot.sessionSamples records are keyed by wallTimeMs. They are read as trim events by
        // both the memory summary and the trim summary.
        List<JSONObject> memoryEvents = selectProcessRecords(
                snapshot.sessionSamples,
                memoryStart,
                memoryEnd,
                sampledPids,
                linkedPackages,
                sampledProcessIds,
                validSessionIds
        );
        // Usage windows are taken from openManifests when their own window overlaps the memory
        // window.
        List<JSONObject> usageWindows = selectRecentWindows(
                snapshot.openManifests,
                memoryStart,
                memoryEnd
        );
        // Manifest records qualify through either the short launch window or a session link
        // window; see selectPackageRecords.
        List<JSONObject> launchRecords = selectPackageRecords(
                snapshot.manifests,
                launchStart,
                launchEnd,
                linkedPackages,
                linkedUserIds,
                sessions
        );
        // Java crash records are limited to the crash window; the cap of 32 applies in list order,
        // before the time sort.
        List<JSONObject> javaCrashes = selectRecordsInRange(
                snapshot.events,
                "timestampMs",
                crashStart,
                crashEnd,
                32
        );
        // Native records are timed by DiagnosticsSnapshotLoader.realtimeTimestampMs, matching how
        // buildEvidenceEvents timed them.
        List<JSONObject> nativeCrashes = selectCrashRecords(
                snapshot.corruptRecords,
                crashStart,
                crashEnd,
                16
        );
        // All anomalies in the crash window are included here, whatever their severity, although
        // only ERROR and CRITICAL ones became events.
        List<JSONObject> anomalies = selectRecordsInRange(
                snapshot.capabilities,
                "timestampMs",
                crashStart,
                crashEnd,
                48
        );
        List<ExitInfoRecord> exitInfos = selectExitInfoRecords(
                snapshot.sessions,
                cluster,
                crashStart,
                crashEnd
        );
        // The incident is actionable when at least one of its events is actionable.
        List<String> sourceIds = new ArrayList<>();
        JSONArray anchors = new JSONArray();
        boolean actionable = false;
        for (EvidenceEvent event : cluster.events) {
            sourceIds.add(event.sourceId);
            anchors.put(event.toJson());
            actionable |= event.actionable;
        }
        // Sorting makes the fingerprint and sourceIds array depend only on which events the
        // cluster holds, not on their order.
        Collections.sort(sourceIds);
        JSONObject identity = buildIdentitySummary(allHostRecords);
        // Argument order decides the roles: launchEvents become system samples, samples become
        // process diagnostics, and memoryEvents become trim events.
        JSONObject memory = buildMemorySummary(
                anchor,
                cluster,
                launchEvents,
                samples,
                memoryEvents,
                exitInfos
        );
        JSONObject trim = buildTrimSummary(memoryEvents);
        JSONObject usage = buildUsageSummary(usageWindows);
        JSONObject lifecycle = buildSessionSummary(sessions, launchRecords);
        // Built before the gap codes because collectEvidenceGaps reads its state and
        // sessionStorageState fields.
        JSONObject capabilities = buildCapabilitySummary(snapshot.metadata);
        // allHostRecords, launchEvents and samples drive the IDENTITY, SYSTEM_MEMORY and
        // PROCESS_MEMORY gap codes respectively.
        LinkedHashSet<String> gaps = collectEvidenceGaps(
                snapshot,
                allHostRecords,
                launchEvents,
                samples,
                usageWindows,
                sessions,
                capabilities
        );
        DiagnosticIncident.IncidentSections sections =
                new DiagnosticIncident.IncidentSections(
                        exitInfos,
                        launchRecords,
                        allHostRecords,
                        launchEvents,
                        samples,
                        memoryEvents,
                        usageWindows,
                        javaCrashes,
                        nativeCrashes,
                        anomalies,
                        sessions,
                        snapshot.metadata
                );
        // The report repeats the incident's headline fields and adds the windows, summaries,
        // selection counts and gap codes.
        JSONObject matched = new JSONObject();
        matched.put("incidentTimeMs", anchor);
        matched.put("actionable", actionable);
        matched.put("primaryFindingCode", buildPrimaryFindingCode(primary));
        matched.put("primaryFinding", buildPrimaryFinding(primary));
        String strongest = highestEvidenceLevel(cluster);
        matched.put("highestEvidenceLevel", strongest);
        matched.put("sourceIds", DiagnosticIncident.toJsonArray(sourceIds));
        matched.put("anchors", anchors);
        JSONObject windows = new JSONObject();
        windows.put("memoryStartMs", memoryStart);
        windows.put("memoryEndMs", memoryEnd);
        windows.put("crashStartMs", crashStart);
        windows.put("crashEndMs", crashEnd);
        windows.put("launchStartMs", launchStart);
        windows.put("launchEndMs", launchEnd);
        // Session link bounds are constants rather than anchor-relative, so they are reported as
        // spans, not times.
        windows.put("hostSessionLinkBeforeMs", SESSION_LINK_BEFORE_MS);
        windows.put("hostSessionLinkAfterMs", SESSION_LINK_AFTER_MS);
        matched.put("correlationWindows", windows);
        matched.put("identitySummary", identity);
        matched.put("memorySummary", memory);
        matched.put("trimSummary", trim);
        matched.put("usageSummary", usage);
        matched.put("sessionSummary", lifecycle);
        matched.put("capabilitySummary", capabilities);
        matched.put("selectedEvidenceCounts", sections.countsJson());
        matched.put("evidenceGaps",
                DiagnosticIncident.toJsonArray(new ArrayList<>(gaps)));
        // Copies the snapshot reader's counters so a report shows how complete the underlying
        // files were.
        JSONObject readerHealth = new JSONObject();
        readerHealth.put("corruptFiles", snapshot.stats.corruptFiles);
        readerHealth.put("corruptLines", snapshot.stats.corruptLines);
        readerHealth.put("truncatedTails", snapshot.stats.truncatedTails);
        readerHealth.put("recordsDroppedByLimit",
                snapshot.stats.recordsDroppedByLimit);
        readerHealth.put("capabilitiesReadable",
                snapshot.stats.capabilitiesReadable);
        readerHealth.put("sessionsReadable", snapshot.stats.sessionsReadable);
        readerHealth.put("sessionEvidencePartial",
                snapshot.stats.sessionEvidencePartial);
        readerHealth.put("sessionManifestsAccepted",
                snapshot.stats.sessionManifestsAccepted);
        readerHealth.put("sessionEventFilesAccepted",
                snapshot.stats.sessionEventFilesAccepted);
        readerHealth.put("sessionEventsAccepted",
                snapshot.stats.sessionEventsAccepted);
        readerHealth.put("sessionDirectoriesExamined",
                snapshot.stats.sessionDirectoriesExamined);
        readerHealth.put("staleOpenManifestsIgnored",
                snapshot.stats.staleOpenManifestsIgnored);
        readerHealth.put("sessionBytesRead",
                snapshot.stats.sessionBytesRead);
        matched.put("readerHealth", readerHealth);
        // The same five limitation codes are attached to every incident, whatever evidence it
        // holds.
        matched.put("limitations", DiagnosticIncident.toJsonArray(Arrays.asList(
                "TIME_PROXIMITY_IS_NOT_CAUSALITY",
                "USAGE_EVENTS_DO_NOT_PROVE_PROCESS_LIVENESS",
                "EXITINFO_MEMORY_IS_NOT_A_DEATH_INSTANT_SAMPLE",
                "SESSION_LIFECYCLE_IS_CONTEXT_UNLESS_CORROBORATED_BY_DIRECT_CRASH_EVIDENCE",
                "NO_PRESSURE_OBSERVED_DOES_NOT_EXCLUDE_OEM_POLICY_OR_SAMPLE_GAPS"
        )));
        // The fingerprint over the sorted source ids becomes the incident id used as the final
        // tie-break in analyzeAt.
        String fingerprint = DiagnosticIncident.fingerprintIds(sourceIds);
        return new DiagnosticIncident(
                fingerprint,
                anchor,
                actionable,
                buildPrimaryFindingCode(primary),
                buildPrimaryFinding(primary),
                strongest,
                sourceIds,
                matched,
                sections
        );
    }

    /**
     * Converts each snapshot source into EvidenceEvents. Records without a positive timestamp are
     * skipped in every source except the manual capture, which is only added when its time is
     * positive.
     */
    private static List<EvidenceEvent> buildEvidenceEvents(
            SessionSnapshot snapshot,
            long manualCapturedAtMs
    ) {
        List<EvidenceEvent> events = new ArrayList<>();
        // Null exit records are skipped as well as untimed ones.
        for (ExitInfoRecord record : snapshot.sessions) {
            if (record == null || record.timestampMs <= 0L) {
                continue;
            }
            // Excluded reasons still become events, but with actionable false and a score of 20.
            // They can join or even start a cluster without making it actionable.
            boolean relevant = isRelevantExitReason(record.reason);
            // ANR ranks above low memory.
            int priority = record.reason == ApplicationExitInfo.REASON_ANR
                    ? SCORE_EXIT_FATAL
                    : record.reason == ApplicationExitInfo.REASON_LOW_MEMORY
                    ? SCORE_EXIT_SEVERE
                    : relevant ? SCORE_EXIT_HIGH : SCORE_EXIT_DEFAULT;
            // Exit events carry the system pid and process name but no guest package, so they
            // cluster with process-side records by pid or process name.
            events.add(new EvidenceEvent(
                    "APPLICATION_EXIT_INFO",
                    "exit:" + record.exitFingerprint,
                    record.timestampMs,
                    record.pid,
                    record.processName,
                    "",
                    "",
                    record.reasonName,
                    relevant,
                    "DIRECT_SYSTEM",
                    priority,
                    record
            ));
        }
        // Java crash ids use crashId when present; otherwise they use a hash of time, pid and
        // exception class, so a re-read record keeps its id.
        for (JSONObject record : snapshot.events) {
            long timestamp = record.optLong("timestampMs", 0L);
            if (timestamp <= 0L) {
                continue;
            }
            String id = record.optString("crashId", "");
            events.add(new EvidenceEvent(
                    "JAVA_CRASH",
                    buildSourceId(
                            "java",
                            id,
                            timestamp,
                            record.optInt("pid", -1),
                            record.optString("exceptionClassName", "")
                    ),
                    timestamp,
                    record.optInt("pid", -1),
                    record.optString("hostProcess", ""),
                    record.optString("guestPackage", ""),
                    record.optString("guestProcess", ""),
                    truncate(record.optString("exceptionClassName", "Throwable"), 256),
                    true,
                    "DIRECT_PROCESS",
                    SCORE_JAVA_CRASH,
                    record
            ));
        }
        // Only state COMPLETE counts as a fatal native crash; any other state becomes a recovered
        // signal that is not actionable and scores 35.
        for (JSONObject record : snapshot.corruptRecords) {
            long timestamp = DiagnosticsSnapshotLoader.realtimeTimestampMs(record);
            if (timestamp <= 0L) {
                continue;
            }
            boolean complete = "COMPLETE".equals(
                    record.optString("state", "")
            );
            events.add(new EvidenceEvent(
                    complete ? "NATIVE_CRASH" : "NATIVE_RECOVERED_SIGNAL",
                    buildSourceId(
                            "native",
                            record.optString("crashId", ""),
                            timestamp,
                            record.optInt("pid", -1),
                            String.valueOf(record.optInt("signal", 0))
                    ),
                    timestamp,
                    record.optInt("pid", -1),
                    record.optString("hostProcess", ""),
                    record.optString("guestPackage", ""),
                    record.optString("guestProcess", ""),
                    "SIGNAL_" + record.optInt("signal", 0),
                    complete,
                    "DIRECT_PROCESS",
                    complete ? SCORE_NATIVE_COMPLETE : SCORE_NATIVE_RECOVERED,
                    record
            ));
        }
        // Only manifest records flagged failure become events. They have pid -1, so they can link
        // to a cluster only through host process or package.
        for (JSONObject record : snapshot.manifests) {
            if (!record.optBoolean("failure", false)) {
                continue;
            }
            long timestamp = record.optLong("timestampMs", 0L);
            if (timestamp <= 0L) {
                continue;
            }
            // The explicit id is empty, so this source id is always a hash of package, stage and
            // uptime.
            events.add(new EvidenceEvent(
                    "LAUNCH_FAILURE",
                    buildSourceId(
                            "launch",
                            "",
                            timestamp,
                            -1,
                            record.optString("packageName", "") + "|"
                                    + record.optString("stage", "") + "|"
                                    + record.optLong("uptimeMs", 0L)
                    ),
                    timestamp,
                    -1,
                    record.optString("hostProcess", ""),
                    record.optString("packageName", ""),
                    "",
                    truncate(record.optString("stage", "UNKNOWN"), 128),
                    true,
                    "CONTEXT_ONLY",
                    SCORE_LAUNCH_FAILURE,
                    record
            ));
        }
        // Uses the later of the two episode times. For example, firstTimestampMs 100 with
        // lastTimestampMs missing gives 100.
        for (JSONObject record : snapshot.eventFiles) {
            long timestamp = Math.max(
                    record.optLong("lastTimestampMs", 0L),
                    record.optLong("firstTimestampMs", 0L)
            );
            if (timestamp <= 0L) {
                continue;
            }
            events.add(new EvidenceEvent(
                    "LEGACY_LOW_MEMORY_EPISODE",
                    buildSourceId(
                            "legacy-low-memory",
                            record.optString("episodeId", ""),
                            timestamp,
                            -1,
                            record.optString("eventCode", "")
                    ),
                    timestamp,
                    -1,
                    "",
                    record.optString("recentLaunchPackage", ""),
                    "",
                    record.optString("eventCode", "LOW_MEMORY_EPISODE"),
                    true,
                    "DIRECT_SYSTEM",
                    SCORE_LEGACY_LOW_MEMORY,
                    record
            ));
        }
        // A missing severity reads as INFO and is skipped, so only records explicitly marked ERROR
        // or CRITICAL become events.
        for (JSONObject record : snapshot.capabilities) {
            String severity = record.optString("severity", "INFO");
            if (!"ERROR".equals(severity) && !"CRITICAL".equals(severity)) {
                continue;
            }
            long timestamp = record.optLong("timestampMs", 0L);
            if (timestamp <= 0L) {
                continue;
            }
            events.add(new EvidenceEvent(
                    "RUNTIME_ANOMALY",
                    buildSourceId(
                            "anomaly",
                            record.optString("anomalyId", ""),
                            timestamp,
                            -1,
                            record.optString("anomalyCode", "")
                    ),
                    timestamp,
                    -1,
                    record.optString("physicalProcess", ""),
                    record.optString("guestPackage", ""),
                    record.optString("guestProcess", ""),
                    truncate(record.optString("anomalyCode", "UNKNOWN"), 256),
                    true,
                    "DIRECT_PROCESS",
                    SCORE_RUNTIME_ANOMALY,
                    record
            ));
        }
        // The manual capture is context only and not actionable. Its empty payload contributes no
        // user ids in collectUserIds.
        if (manualCapturedAtMs > 0L) {
            events.add(new EvidenceEvent(
                    "MANUAL_SESSION_CAPTURE",
                    buildSourceId(
                            "manual",
                            "",
                            manualCapturedAtMs,
                            -1,
                            "manual-session-capture"
                    ),
                    manualCapturedAtMs,
                    -1,
                    "",
                    "",
                    "",
                    "MANUAL_SESSION_CAPTURE",
                    false,
                    "CONTEXT_ONLY",
                    SCORE_MANUAL_CAPTURE,
                    new JSONObject()
            ));
        }
        return events;
    }

    /**
     * Builds a stable id prefixed by type. An explicit id is used as is, cut to 160 characters.
     * Otherwise the type, time, pid and reason are hashed: java with no crashId at 5000 ms, pid 42
     * and reason X hashes "java|5000|42|X". EvidenceEvent later cuts the whole id to 256.
     */
    private static String buildSourceId(
            String type,
            String explicitId,
            long timestamp,
            int pid,
            String reason
    ) {
        if (explicitId != null && !explicitId.isEmpty()) {
            return type + ":" + truncate(explicitId, 160);
        }
        return type + ":" + DiagnosticIncident.fingerprintIds(Collections.singletonList(
                type + "|" + timestamp + "|" + pid + "|" + truncate(reason, 512)
        ));
    }

    /**
     * Only JSON payloads are read, so exit-info events add no user ids. Four field names are
     * checked because the record sources store the user id under different keys.
     */
    private static Set<Integer> collectUserIds(EvidenceCluster cluster) {
        HashSet<Integer> userIds = new HashSet<>();
        for (EvidenceEvent event : cluster.events) {
            if (!(event.payload instanceof JSONObject)) {
                continue;
            }
            JSONObject record = (JSONObject) event.payload;
            addUserIdIfPresent(userIds, record, "userId");
            addUserIdIfPresent(userIds, record, "guestUserId");
            addUserIdIfPresent(userIds, record, "virtualUserId");
            addUserIdIfPresent(userIds, record, "recentLaunchUserId");
        }
        return userIds;
    }

    private static void addUserIdIfPresent(
            Set<Integer> values,
            JSONObject record,
            String field
    ) {
        // A field that is present but not an int reads as -1 and is then dropped by
        // addNonNegative.
        if (record != null && record.has(field)) {
            addNonNegative(values, record.optInt(field, -1));
        }
    }

    /**
     * Negative values, including the -1 default used by callers, are never added.
     */
    private static void addNonNegative(Set<Integer> values, int value) {
        if (values != null && value >= 0) {
            values.add(value);
        }
    }

    /**
     * Keeps sessions for which isStaleAt returns true over the memory window at observationTime.
     * When the cluster has guest packages, a session must match one of them; otherwise its package
     * must be a tracked package. A user filter applies only when user ids are known. The result is
     * capped at MAX_SELECTED_SESSIONS.
     */
    private static List<DiagnosticSession> selectSessions(
            List<DiagnosticSession> records,
            long start,
            long end,
            long anchor,
            Set<String> packages,
            Set<Integer> users,
            long observationTime
    ) {
        List<DiagnosticSession> matches = new ArrayList<>();
        for (DiagnosticSession session : records) {
            if (session == null || !session.isStaleAt(start, end, observationTime)) {
                continue;
            }
            if (!packages.isEmpty()
                    ? !packages.contains(session.guestPackageName)
                    : !GuestPackageNames.isTrackedPackage(session.guestPackageName)) {
                continue;
            }
            if (!users.isEmpty() && !users.contains(session.guestUserId)) {
                continue;
            }
            matches.add(session);
        }
        // Sessions that contain the anchor (gap 0) come first. Among equal gaps the later-started
        // session wins, then the smaller session id.
        matches.sort(Comparator
                .comparingLong((DiagnosticSession session) -> distanceToSession(
                        anchor,
                        observationTime,
                        session
                ))
                .thenComparing(ExitReasonFilter::getStartedWallTimeMs,
                        Comparator.reverseOrder())
                .thenComparing(ExitReasonFilter::getSessionId));
        if (matches.size() > MAX_SELECTED_SESSIONS) {
            return new ArrayList<>(matches.subList(0, MAX_SELECTED_SESSIONS));
        }
        return matches;
    }

    /**
     * Only ids passing DiagnosticSession.isHexId with length 32 are kept, so sessions with other
     * ids add nothing to the filter.
     */
    private static Set<String> collectValidSessionIds(
            List<DiagnosticSession> sessions
    ) {
        Set<String> ids = new HashSet<>();
        for (DiagnosticSession session : sessions) {
            if (session != null
                    && DiagnosticSession.isHexId(session.sessionId, 32)) {
                ids.add(session.sessionId);
            }
        }
        return ids;
    }

    /**
     * Returns 0 when the anchor lies within the session's start and last activity, otherwise the
     * distance to the nearer edge. A subtraction that overflows to a negative value becomes
     * Long.MAX_VALUE, so such sessions sort last. For example, start 10,000, last activity 20,000
     * and anchor 25,000 give 5,000.
     */
    private static long sessionGapMs(
            DiagnosticSession session,
            long anchor,
            long observationTime
    ) {
        long start = session.startedWallTimeMs;
        long end = session.lastActivityTime(observationTime);
        if (anchor < start) {
            long gap = start - anchor;
            return gap >= 0L ? gap : Long.MAX_VALUE;
        }
        if (anchor > end) {
            long gap = anchor - end;
            return gap >= 0L ? gap : Long.MAX_VALUE;
        }
        return 0L;
    }

    /**
     * Returns Long.MAX_VALUE instead of wrapping. The bound check relies on second being
     * non-negative, which holds for every caller here since they pass positive constants.
     */
    private static long saturatingAdd(long first, long second) {
        return first <= Long.MAX_VALUE - second
                ? first + second
                : Long.MAX_VALUE;
    }

    /**
     * Takes exit records in the crash window that are already in the cluster by fingerprint, or
     * that share one of its pids. This can pull in exits for the same pid that were clustered
     * elsewhere.
     */
    private static List<ExitInfoRecord> selectExitInfoRecords(
            List<ExitInfoRecord> records,
            EvidenceCluster cluster,
            long start,
            long end
    ) {
        Set<String> sourceIds = new HashSet<>();
        for (EvidenceEvent event : cluster.events) {
            sourceIds.add(event.sourceId);
        }
        List<ExitInfoRecord> matches = new ArrayList<>();
        for (ExitInfoRecord record : records) {
            if (record.timestampMs < start || record.timestampMs > end) {
                continue;
            }
            if (sourceIds.contains("exit:" + record.exitFingerprint)
                    || cluster.physicalPids.contains(record.pid)) {
                matches.add(record);
            }
        }
        matches.sort(Comparator.comparingLong(ExitReasonFilter::getTimestampMs));
        return matches;
    }

    /**
     * A host record must pass the session filter and match a cluster pid, a linked package or a
     * tracked package.
     */
    private static List<JSONObject> selectHostRecords(
            List<JSONObject> records,
            long start,
            long end,
            Set<Integer> pids,
            Set<String> packages,
            Set<String> sessionIds
    ) {
        List<JSONObject> matches = new ArrayList<>();
        for (JSONObject record : records) {
            long time = record.optLong("wallTimeMs", 0L);
            if (time < start || time > end) {
                continue;
            }
            int pid = record.optInt("physicalPid", -1);
            String packageName = record.optString("guestPackageName", "");
            if (matchesSessionFilter(record, sessionIds)
                    && ((!pids.isEmpty() && pids.contains(pid))
                    || (!packageName.isEmpty() && packages.contains(packageName))
                    || GuestPackageNames.isTrackedPackage(packageName))) {
                matches.add(record);
            }
            // Scanning stops at 128 matches in list order, so later records in the list are
            // dropped before the time sort.
            if (matches.size() >= 128) {
                break;
            }
        }
        sortByField(matches, "wallTimeMs");
        return matches;
    }

    /**
     * Widens the package and user filters with every selected session, then keeps manifest records
     * in the launch window or in a session link window. An empty package set falls back to tracked
     * packages.
     */
    private static List<JSONObject> selectPackageRecords(
            List<JSONObject> records,
            long launchStart,
            long launchEnd,
            Set<String> packages,
            Set<Integer> users,
            List<DiagnosticSession> sessions
    ) {
        Set<String> selectedPackages = new HashSet<>(packages);
        Set<Integer> selectedUsers = new HashSet<>(users);
        for (DiagnosticSession session : sessions) {
            selectedPackages.add(session.guestPackageName);
            addNonNegative(selectedUsers, session.guestUserId);
        }
        List<JSONObject> matches = new ArrayList<>();
        for (JSONObject record : records) {
            long time = record.optLong("timestampMs", 0L);
            boolean inLaunchWindow = time >= launchStart && time <= launchEnd;
            boolean inSessionWindow = isWithinSessionWindow(record, sessions);
            if (!inLaunchWindow && !inSessionWindow) {
                continue;
            }
            String packageName = record.optString("packageName", "");
            boolean packageMatch = selectedPackages.isEmpty()
                    ? GuestPackageNames.isTrackedPackage(packageName)
                    : selectedPackages.contains(packageName);
            if (!packageMatch) {
                continue;
            }
            int user = record.optInt("userId", -1);
            // A record with no user id (-1), or an empty user filter, passes the user check.
            if (user >= 0 && !selectedUsers.isEmpty()
                    && !selectedUsers.contains(user)) {
                continue;
            }
            matches.add(record);
            if (matches.size() >= 64) {
                break;
            }
        }
        sortByField(matches, "timestampMs");
        return matches;
    }

    /**
     * True when a session with the same package, and the same user if the record has one, started
     * between 30 s before and 30 s after the record. For a start of 100,000 that range is 70,000
     * to 130,000.
     */
    private static boolean isWithinSessionWindow(
            JSONObject record,
            List<DiagnosticSession> sessions
    ) {
        if (record == null) {
            return false;
        }
        long time = record.optLong("timestampMs", 0L);
        String packageName = record.optString("packageName", "");
        int user = record.optInt("userId", -1);
        for (DiagnosticSession session : sessions) {
            if (!session.guestPackageName.equals(packageName)
                    || (user >= 0 && user != session.guestUserId)) {
                continue;
            }
            long start = session.startedWallTimeMs;
            if (time >= Math.max(0L, start - SESSION_LINK_BEFORE_MS)
                    && time <= saturatingAdd(start, SESSION_LINK_AFTER_MS)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches by pid, package, process instance id or tracked package. Records with role
     * runtime_server are always kept when in the window and session filter. The sets hold no -1 or
     * empty entries, so missing fields never match by themselves. Capped at 512.
     */
    private static List<JSONObject> selectCollectorRecords(
            List<JSONObject> records,
            long start,
            long end,
            Set<Integer> pids,
            Set<String> packages,
            Set<String> processIds,
            Set<String> sessionIds
    ) {
        List<JSONObject> matches = new ArrayList<>();
        for (JSONObject record : records) {
            long time = record.optLong("collectorWallTimeMs", 0L);
            if (time < start || time > end) {
                continue;
            }
            int pid = record.optInt("physicalPid", -1);
            String packageName = record.optString("guestPackageName", "");
            String processId = record.optString("processInstanceId", "");
            String role = record.optString("role", "");
            if (matchesSessionFilter(record, sessionIds)
                    && (pids.contains(pid)
                    || packages.contains(packageName)
                    || processIds.contains(processId)
                    || GuestPackageNames.isTrackedPackage(packageName)
                    || "runtime_server".equals(role))) {
                matches.add(record);
            }
            if (matches.size() >= 512) {
                break;
            }
        }
        sortByField(matches, "collectorWallTimeMs");
        return matches;
    }

    /**
     * Generic window filter on a numeric field. A missing field reads as 0, so such records match
     * only when start has been clamped to 0. The limit applies before sorting.
     */
    private static List<JSONObject> selectRecordsInRange(
            List<JSONObject> records,
            String field,
            long start,
            long end,
            int limit
    ) {
        List<JSONObject> matches = new ArrayList<>();
        for (JSONObject record : records) {
            long value = record.optLong(field, 0L);
            if (value >= start && value <= end) {
                matches.add(record);
            }
            if (matches.size() >= limit) {
                break;
            }
        }
        sortByField(matches, field);
        return matches;
    }

    /**
     * Same as selectRecordsInRange but timed by DiagnosticsSnapshotLoader.realtimeTimestampMs,
     * both for filtering and for sorting.
     */
    private static List<JSONObject> selectCrashRecords(
            List<JSONObject> records,
            long start,
            long end,
            int limit
    ) {
        List<JSONObject> matches = new ArrayList<>();
        for (JSONObject record : records) {
            long value = DiagnosticsSnapshotLoader.realtimeTimestampMs(record);
            if (value >= start && value <= end) {
                matches.add(record);
            }
            if (matches.size() >= limit) {
                break;
            }
        }
        matches.sort(Comparator.comparingLong(
                DiagnosticsSnapshotLoader::realtimeTimestampMs
        ));
        return matches;
    }

    /**
     * Same matching rules as selectCollectorRecords, but keyed by wallTimeMs and capped at 128.
     */
    private static List<JSONObject> selectProcessRecords(
            List<JSONObject> records,
            long start,
            long end,
            Set<Integer> pids,
            Set<String> packages,
            Set<String> processIds,
            Set<String> sessionIds
    ) {
        List<JSONObject> matches = new ArrayList<>();
        for (JSONObject record : records) {
            long time = record.optLong("wallTimeMs", 0L);
            if (time < start || time > end) {
                continue;
            }
            int pid = record.optInt("physicalPid", -1);
            String packageName = record.optString("guestPackageName", "");
            String processId = record.optString("processInstanceId", "");
            String role = record.optString("role", "");
            if (matchesSessionFilter(record, sessionIds)
                    && (pids.contains(pid)
                    || packages.contains(packageName)
                    || processIds.contains(processId)
                    || GuestPackageNames.isTrackedPackage(packageName)
                    || "runtime_server".equals(role))) {
                matches.add(record);
            }
            if (matches.size() >= 128) {
                break;
            }
        }
        sortByField(matches, "wallTimeMs");
        return matches;
    }

    /**
     * Applies only the window and session filter, capped at 256.
     */
    private static List<JSONObject> selectWallTimeRecords(
            List<JSONObject> records,
            long start,
            long end,
            Set<String> sessionIds
    ) {
        List<JSONObject> matches = new ArrayList<>();
        for (JSONObject record : records) {
            long time = record.optLong("wallTimeMs", 0L);
            if (time < start || time > end) {
                continue;
            }
            if (!matchesSessionFilter(record, sessionIds)) {
                continue;
            }
            matches.add(record);
            if (matches.size() >= 256) {
                break;
            }
        }
        sortByField(matches, "wallTimeMs");
        return matches;
    }

    /**
     * Keeps windows that overlap the range at all. For example, a window from 50 to 150 overlaps a
     * range from 100 to 200. The list is capped at 8 and then ordered by latest capture first, so
     * index 0 is the newest capture, which the usage summary and gap codes read.
     */
    private static List<JSONObject> selectRecentWindows(
            List<JSONObject> records,
            long start,
            long end
    ) {
        List<JSONObject> matches = new ArrayList<>();
        for (JSONObject record : records) {
            long windowStart = record.optLong("windowStartMs", 0L);
            long windowEnd = record.optLong("windowEndMs", 0L);
            if (windowEnd < start || windowStart > end) {
                continue;
            }
            matches.add(record);
            if (matches.size() >= 8) {
                break;
            }
        }
        matches.sort(Comparator
                .comparingLong(ExitReasonFilter::getCapturedAtMs)
                .reversed());
        return matches;
    }

    /**
     * When no valid session ids were selected every record passes. Records without a sessionId
     * also pass, so only records naming some other session are dropped.
     */
    private static boolean matchesSessionFilter(
            JSONObject record,
            Set<String> sessionIds
    ) {
        if (sessionIds == null || sessionIds.isEmpty() || record == null) {
            return true;
        }
        String sessionId = record.optString("sessionId", "");
        return sessionId.isEmpty() || sessionIds.contains(sessionId);
    }

    /**
     * List.sort is stable, so records with equal or missing values, which read as 0 and sort
     * first, keep their scan order.
     */
    private static void sortByField(
            List<JSONObject> records,
            String field
    ) {
        records.sort(Comparator.comparingLong(
                record -> optLongField(field, record)
        ));
    }

    /**
     * Starts from CONTEXT_ONLY. Because the comparison is strict, unknown levels and later
     * equal-ranked levels never replace the current one.
     */
    private static String highestEvidenceLevel(EvidenceCluster cluster) {
        String strongest = "CONTEXT_ONLY";
        for (EvidenceEvent event : cluster.events) {
            if (evidenceLevelRank(event.evidenceLevel)
                    > evidenceLevelRank(strongest)) {
                strongest = event.evidenceLevel;
            }
        }
        return strongest;
    }

    private static int evidenceLevelRank(String value) {
        if ("DIRECT_PROCESS".equals(value)) {
            return 4;
        }
        if ("DIRECT_SYSTEM".equals(value)) {
            return 3;
        }
        if ("STRONG_CORRELATION".equals(value)) {
            return 2;
        }
        return 1;
    }

    /**
     * LinkedHashSet keeps the codes in this fixed order without duplicates.
     */
    private static LinkedHashSet<String> collectEvidenceGaps(
            SessionSnapshot snapshot,
            List<JSONObject> launches,
            List<JSONObject> configSamples,
            List<JSONObject> collectorDiagnostics,
            List<JSONObject> usageWindows,
            List<DiagnosticSession> sessions,
            JSONObject capabilities
    ) {
        LinkedHashSet<String> gaps = new LinkedHashSet<>();
        // An empty selection reports the manifest gap; otherwise any session without recoveredFlag
        // reports partial events.
        if (sessions.isEmpty()) {
            gaps.add("SESSION_MANIFEST_UNAVAILABLE_FOR_WINDOW");
        } else if (sessions.stream().anyMatch(session -> !session.recoveredFlag)) {
            gaps.add("SESSION_EVENTS_PARTIAL");
        }
        if (launches.isEmpty()) {
            gaps.add("IDENTITY_UNAVAILABLE");
        }
        if (configSamples.isEmpty()) {
            gaps.add("SYSTEM_MEMORY_UNAVAILABLE");
        }
        if (collectorDiagnostics.isEmpty()) {
            gaps.add("PROCESS_MEMORY_UNAVAILABLE");
        }
        if (usageWindows.isEmpty()) {
            gaps.add("USAGE_CONTEXT_UNAVAILABLE");
        } else {
            // Only the newest capture is judged. A missing stateIncomplete reads as true and so
            // counts as incomplete.
            JSONObject window = usageWindows.get(0);
            if (!"GRANTED".equals(window.optString("permissionState", ""))) {
                gaps.add("USAGE_CONTEXT_NOT_GRANTED");
            }
            if (window.optBoolean("stateIncomplete", true)) {
                gaps.add("USAGE_CONTEXT_INCOMPLETE");
            }
        }
        if ("UNAVAILABLE".equals(
                capabilities.optString("state", "")
        )) {
            gaps.add("CAPABILITIES_UNAVAILABLE");
        }
        if ("FAILED".equals(
                capabilities.optString("sessionStorageState", "")
        )) {
            gaps.add("SESSION_STORAGE_DEGRADED");
        }
        SessionSnapshot.ScanStats stats = snapshot.stats;
        // Any non-zero reader counter marks the local records as partial.
        if (stats.corruptFiles > 0 || stats.corruptLines > 0
                || stats.truncatedTails > 0
                || stats.recordsDroppedByLimit > 0) {
            gaps.add("LOCAL_RECORDS_PARTIALLY_UNREADABLE_OR_TRUNCATED");
        }
        if (stats.sessionEvidencePartial) {
            gaps.add("SESSION_STORE_PARTIALLY_UNREADABLE_OR_TRUNCATED");
        }
        return gaps;
    }

    /**
     * Null or empty metadata yields only state UNAVAILABLE, which later triggers
     * CAPABILITIES_UNAVAILABLE. Otherwise each nested object that is missing reports UNKNOWN for
     * its fields.
     */
    private static JSONObject buildCapabilitySummary(JSONObject metadata)
            throws Exception {
        JSONObject summary = new JSONObject();
        if (metadata == null || metadata.length() == 0) {
            summary.put("state", "UNAVAILABLE");
            return summary;
        }
        summary.put("state", metadata.optString("summaryStatus", "UNKNOWN"));
        summary.put("bootSessionId", metadata.optString("bootSessionId", ""));
        JSONObject sampling = metadata.optJSONObject("sampling");
        summary.put("samplingState",
                sampling != null ? sampling.optString("state", "UNKNOWN")
                        : "UNKNOWN");
        summary.put("detailedProcessSamplingState",
                sampling != null
                        ? sampling.optString("detailedProcessSamplingState",
                        "UNKNOWN")
                        : "UNKNOWN");
        JSONObject storage = metadata.optJSONObject("timelineStorage");
        summary.put("timelineStorageState",
                storage != null ? storage.optString("state", "UNKNOWN")
                        : "UNKNOWN");
        JSONObject identity = metadata.optJSONObject("processIdentity");
        summary.put("identityLedgerState",
                identity != null
                        ? identity.optString("ledgerState", "UNKNOWN")
                        : "UNKNOWN");
        JSONObject session = metadata.optJSONObject("diagnosticSession");
        JSONObject sessionStorage = session != null
                ? session.optJSONObject("storage") : null;
        summary.put("sessionStorageState",
                sessionStorage != null
                        ? sessionStorage.optString("state", "UNKNOWN")
                        : "UNKNOWN");
        JSONObject remote = metadata.optJSONObject(
                "targetGuestProcessMemory"
        );
        summary.put("targetGuestMemoryState",
                remote != null ? remote.optString("state", "UNKNOWN")
                        : "UNKNOWN");
        summary.put("targetGuestCircuitState",
                remote != null
                        ? remote.optString("remoteCircuitState", "UNKNOWN")
                        : "UNKNOWN");
        return summary;
    }

    /**
     * TreeSets give sorted, distinct ids and packages. bestConfidence keeps the highest rank seen
     * and stays UNKNOWN when no record ranks above 0.
     */
    private static JSONObject buildIdentitySummary(
            List<JSONObject> launches
    ) throws Exception {
        JSONObject summary = new JSONObject();
        summary.put("records", launches.size());
        TreeSet<String> instanceIds = new TreeSet<>();
        TreeSet<String> packages = new TreeSet<>();
        String bestConfidence = "UNKNOWN";
        for (JSONObject record : launches) {
            String confidence = record.optString("identityConfidence", "UNKNOWN");
            if (confidenceRank(confidence) > confidenceRank(bestConfidence)) {
                bestConfidence = confidence;
            }
            String instance = record.optString("processInstanceId", "");
            if (!instance.isEmpty()) {
                instanceIds.add(instance);
            }
            String packageName = record.optString("guestPackageName", "");
            if (!packageName.isEmpty()) {
                packages.add(packageName);
            }
        }
        summary.put("bestConfidence", bestConfidence);
        summary.put("processInstanceIds",
                DiagnosticIncident.toJsonArray(new ArrayList<>(instanceIds)));
        summary.put("guestPackages",
                DiagnosticIncident.toJsonArray(new ArrayList<>(packages)));
        return summary;
    }

    /**
     * Unrecognised values rank 0, below CONTEXT_ONLY.
     */
    private static int confidenceRank(String value) {
        if ("VERIFIED".equals(value)) return 3;
        if ("STRONG".equals(value)) return 2;
        if ("CONTEXT_ONLY".equals(value)) return 1;
        return 0;
    }

    /**
     * Condenses system samples, trim events, per-process trends and exit memory into conclusion
     * codes. Pressure comes from a lowMemory flag, available bytes at or below a positive
     * threshold, or a severe trim level. Confirmation needs a LOW_MEMORY exit event in the
     * cluster.
     */
    private static JSONObject buildMemorySummary(
            long anchor,
            EvidenceCluster cluster,
            List<JSONObject> systemSamples,
            List<JSONObject> diagnostics,
            List<JSONObject> trimEvents,
            List<ExitInfoRecord> exitInfos
    ) throws Exception {
        JSONObject memory = new JSONObject();
        long minimum = Long.MAX_VALUE;
        long thresholdAtMinimum = 0L;
        boolean pressure = false;
        int successfulSamples = 0;
        int lowMemoryCount = 0;
        long minimumSampleTime = Long.MAX_VALUE;
        long maximumSampleTime = Long.MIN_VALUE;
        long closestSampleGap = Long.MAX_VALUE;
        for (JSONObject sample : systemSamples) {
            // Samples not explicitly marked success are ignored entirely, including for the span
            // and closest-gap figures.
            if (!sample.optBoolean("success", false)) {
                continue;
            }
            successfulSamples++;
            // A missing wallTimeMs reads as 0, which widens the measured span and the closest gap.
            long sampleTime = sample.optLong("wallTimeMs", 0L);
            minimumSampleTime = Math.min(minimumSampleTime, sampleTime);
            maximumSampleTime = Math.max(maximumSampleTime, sampleTime);
            closestSampleGap = Math.min(
                    closestSampleGap,
                    Math.abs(sampleTime - anchor)
            );
            long available = sample.optLong("availMemBytes", 0L);
            long threshold = sample.optLong("thresholdBytes", 0L);
            // The threshold reported is the one from the sample with the least available memory,
            // not the largest threshold seen.
            if (available < minimum) {
                minimum = available;
                thresholdAtMinimum = threshold;
            }
            if (sample.optBoolean("lowMemory", false)) {
                lowMemoryCount++;
                pressure = true;
            }
            // Both values must be positive, so a sample missing either field cannot signal
            // pressure this way.
            if (threshold > 0L && available > 0L && available <= threshold) {
                pressure = true;
            }
        }
        int maximumTrim = Integer.MIN_VALUE;
        boolean severeTrim = false;
        for (JSONObject trim : trimEvents) {
            int level = trim.optInt("trimLevel", Integer.MIN_VALUE);
            maximumTrim = Math.max(maximumTrim, level);
            // A level of -1 also counts as severe, alongside the three ComponentCallbacks2
            // constants.
            if (level == -1
                    || level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL
                    || level == ComponentCallbacks2.TRIM_MEMORY_MODERATE
                    || level == ComponentCallbacks2.TRIM_MEMORY_COMPLETE) {
                severeTrim = true;
            }
        }
        pressure |= severeTrim;
        // eventCode of an exit event is the record's reasonName, so this needs that name to be
        // exactly LOW_MEMORY.
        boolean confirmed = cluster.events.stream().anyMatch(event ->
                "APPLICATION_EXIT_INFO".equals(event.sourceType)
                        && "LOW_MEMORY".equals(event.eventCode)
        );
        JSONArray processTrends = buildProcessTrends(diagnostics, anchor);
        boolean growthCorrelated = false;
        for (int index = 0; index < processTrends.length(); index++) {
            JSONObject trend = processTrends.optJSONObject(index);
            if (trend != null && trend.optBoolean("growthCandidate", false)) {
                growthCorrelated = true;
                break;
            }
        }
        // Needs at least three successful samples spanning 20 s or more. Samples at 0, 10 and 25 s
        // qualify; at 0, 5 and 15 s they do not.
        boolean sufficientWindow = successfulSamples >= 3
                && minimumSampleTime != Long.MAX_VALUE
                && maximumSampleTime - minimumSampleTime
                >= SAMPLE_GAP_MS * 4L;
        // Confirmation outranks pressure, and growth is reported alongside either. Without
        // confirmation or pressure, the code depends on whether the sample window was sufficient.
        List<String> conclusions = new ArrayList<>();
        if (confirmed) {
            conclusions.add("SYSTEM_CONFIRMED_LOW_MEMORY");
        } else if (pressure) {
            conclusions.add("MEMORY_PRESSURE_CORRELATED");
        }
        if (growthCorrelated) {
            conclusions.add("OWN_PROCESS_GROWTH_CORRELATED");
        }
        if (!confirmed && !pressure) {
            conclusions.add(sufficientWindow
                    ? "NO_SYSTEM_MEMORY_PRESSURE_OBSERVED"
                    : "INSUFFICIENT_MEMORY_EVIDENCE");
        }
        memory.put("conclusionCodes",
                DiagnosticIncident.toJsonArray(conclusions));
        memory.put("successfulSystemSamples", successfulSamples);
        memory.put("systemWindowSpanMs", successfulSamples > 0
                ? Math.max(0L, maximumSampleTime - minimumSampleTime) : 0L);
        memory.put("minimumAvailableBytes",
                minimum == Long.MAX_VALUE ? 0L : minimum);
        memory.put("thresholdBytesAtMinimum", thresholdAtMinimum);
        memory.put("lowMemorySampleCount", lowMemoryCount);
        // -1 marks that no successful sample existed.
        memory.put("closestSystemSampleGapMs",
                closestSampleGap == Long.MAX_VALUE ? -1L : closestSampleGap);
        memory.put("severeTrimObserved", severeTrim);
        memory.put("maxTrimLevel",
                maximumTrim == Integer.MIN_VALUE ? 0 : maximumTrim);
        memory.put("processTrends", processTrends);
        JSONArray exits = new JSONArray();
        for (ExitInfoRecord record : exitInfos) {
            JSONObject item = new JSONObject();
            item.put("exitFingerprint", record.exitFingerprint);
            item.put("timestampMs", record.timestampMs);
            item.put("pssKb", record.pssKb);
            item.put("rssKb", record.rssKb);
            item.put("semantics",
                    "SYSTEM_LAST_SAMPLE_NOT_DEATH_INSTANT");
            exits.put(item);
        }
        memory.put("exitInfoMemory", exits);
        return memory;
    }

    /**
     * Groups successful samples with positive PSS by processInstanceId; samples with no instance
     * id are dropped. Groups are emitted in sorted id order, and each group is non-empty because a
     * list is created only when a sample is added.
     */
    private static JSONArray buildProcessTrends(
            List<JSONObject> samples,
            long anchor
    ) throws Exception {
        Map<String, List<JSONObject>> grouped = new LinkedHashMap<>();
        for (JSONObject sample : samples) {
            if (!sample.optBoolean("success", false)
                    || sample.optLong("totalPssKb", 0L) <= 0L) {
                continue;
            }
            String instance = sample.optString("processInstanceId", "");
            if (instance.isEmpty()) {
                continue;
            }
            List<JSONObject> items = grouped.get(instance);
            if (items == null) {
                items = new ArrayList<>();
                grouped.put(instance, items);
            }
            items.add(sample);
        }
        List<String> ids = new ArrayList<>(grouped.keySet());
        Collections.sort(ids);
        JSONArray result = new JSONArray();
        for (String id : ids) {
            List<JSONObject> bucket = grouped.get(id);
            sortByField(bucket, "collectorWallTimeMs");
            JSONObject first = bucket.get(0);
            JSONObject last = bucket.get(bucket.size() - 1);
            long firstPss = first.optLong("totalPssKb", 0L);
            long lastPss = last.optLong("totalPssKb", 0L);
            long minimum = Long.MAX_VALUE;
            long maximum = 0L;
            long maximumCollectorDuration = 0L;
            for (JSONObject sample : bucket) {
                long value = sample.optLong("totalPssKb", 0L);
                minimum = Math.min(minimum, value);
                maximum = Math.max(maximum, value);
                maximumCollectorDuration = Math.max(
                        maximumCollectorDuration,
                        sample.optLong("collectorRequestDurationMs", 0L)
                );
            }
            // The growth window runs from 5 minutes before the anchor to 2 minutes after it; it is
            // narrower than the memory window used to select the samples.
            long rawGrowthStart = anchor - CRASH_LOOKBACK_MS;
            long growthStart = Math.max(0L, rawGrowthStart);
            List<JSONObject> growthSamples = new ArrayList<>();
            for (JSONObject sample : bucket) {
                long sampleTime = sample.optLong("collectorWallTimeMs", 0L);
                if (sampleTime >= growthStart
                        && sampleTime <= saturatingAdd(
                        anchor, MEMORY_LOOKAHEAD_MS
                )) {
                    growthSamples.add(sample);
                }
            }
            long growthFirst = 0L;
            long growthLast = 0L;
            long growthDelta = 0L;
            boolean candidate = false;
            if (!growthSamples.isEmpty()) {
                growthFirst = growthSamples.get(0)
                        .optLong("totalPssKb", 0L);
                growthLast = growthSamples.get(growthSamples.size() - 1)
                        .optLong("totalPssKb", 0L);
                growthDelta = growthLast - growthFirst;
                // && binds tighter than ||, so growth qualifies at 524,288 KB or more, or when
                // positive and at least 30% of the first value. For 200,000 to 270,000 KB the
                // ratio is 0.35, which qualifies; 1,000,000 to 1,200,000 KB is 0.2 and 200,000 KB,
                // which does not.
                candidate = growthSamples.size() >= 2
                        && (growthDelta >= 512L * 1024L
                        || growthDelta > 0L && growthFirst > 0L
                        && (double) growthDelta / growthFirst >= 0.30D);
            }
            JSONObject trend = new JSONObject();
            trend.put("processInstanceId", id);
            trend.put("physicalProcessName",
                    first.optString("physicalProcessName", ""));
            trend.put("guestPackageName",
                    first.optString("guestPackageName", ""));
            trend.put("identityConfidence",
                    first.optString("identityConfidence", "UNKNOWN"));
            trend.put("sampleCount", bucket.size());
            trend.put("firstWallTimeMs",
                    first.optLong("collectorWallTimeMs", 0L));
            trend.put("lastWallTimeMs",
                    last.optLong("collectorWallTimeMs", 0L));
            trend.put("firstPssKb", firstPss);
            trend.put("lastPssKb", lastPss);
            trend.put("deltaPssKb", lastPss - firstPss);
            trend.put("minimumPssKb",
                    minimum == Long.MAX_VALUE ? 0L : minimum);
            trend.put("maximumPssKb", maximum);
            trend.put("maxCollectorRequestDurationMs",
                    maximumCollectorDuration);
            trend.put("growthWindowStartMs", growthStart);
            trend.put("growthWindowSampleCount", growthSamples.size());
            trend.put("growthWindowFirstPssKb", growthFirst);
            trend.put("growthWindowLastPssKb", growthLast);
            trend.put("growthWindowDeltaPssKb", growthDelta);
            trend.put("growthCandidate", candidate);
            trend.put("growthSemantics", candidate
                    ? "CORRELATION_ONLY_NOT_MEMORY_LEAK_PROOF"
                    : "NO_THRESHOLD_CROSSING");
            result.put(trend);
        }
        return result;
    }

    /**
     * Key extractor for sortByField; a missing field sorts as 0.
     */
    private static long optLongField(
            String field,
            JSONObject record
    ) {
        return record.optLong(field, 0L);
    }

    private static long getTimestampMs(ExitInfoRecord record) {
        return record.timestampMs;
    }

    private static long getCapturedAtMs(JSONObject record) {
        return record.optLong("capturedAtMs", 0L);
    }

    private static String getSessionId(DiagnosticSession session) {
        return session.sessionId;
    }

    /**
     * Boxed so it can be paired with Comparator.reverseOrder in selectSessions.
     */
    private static Long getStartedWallTimeMs(DiagnosticSession session) {
        return session.startedWallTimeMs;
    }

    private static long distanceToSession(
            long anchor,
            long observationTime,
            DiagnosticSession session
    ) {
        return sessionGapMs(session, anchor, observationTime);
    }

    private static long getReportTimeMs(DiagnosticIncident incident) {
        return incident.recordedAtMs;
    }

    private static String getReportId(DiagnosticIncident incident) {
        return incident.incidentId;
    }

    private static int getPriority(EvidenceEvent event) {
        return event.priority;
    }

    /**
     * Negated so that Collections.max over the primary comparator prefers the earliest event.
     */
    private static long getNegatedTimestamp(EvidenceEvent event) {
        return -event.timestampMs;
    }

    private static String getSourceIdTiebreak(EvidenceEvent event) {
        return event.sourceId;
    }

    private static long getTimestamp(EvidenceEvent event) {
        return event.timestampMs;
    }

    private static String getSourceId(EvidenceEvent event) {
        return event.sourceId;
    }

    private static long getTimestampKey(EvidenceEvent event) {
        return event.timestampMs;
    }

    private static String getSourceIdKey(EvidenceEvent event) {
        return event.sourceId;
    }

    /**
     * Returns a Chinese sentence for the report. Native, Java, anomaly, launch-failure and exit
     * cases embed the event code; unknown source types get a generic sentence.
     */
    private static String buildPrimaryFinding(EvidenceEvent primary) {
        switch (primary.sourceType) {
            case "NATIVE_CRASH":
                return "Guest native 接管记录到致命信号："
                        + primary.eventCode + "。";
            case "NATIVE_RECOVERED_SIGNAL":
                return "native 接管记录到已恢复信号；该记录本身不是进程崩溃。";
            case "JAVA_CRASH":
                return "进程本地记录到 Java 未捕获异常："
                        + primary.eventCode + "。";
            case "RUNTIME_ANOMALY":
                return "本地运行时异常管线记录到："
                        + primary.eventCode + "。";
            case "LAUNCH_FAILURE":
                return "本地启动流程在阶段 "
                        + primary.eventCode + " 失败。";
            case "LEGACY_LOW_MEMORY_EPISODE":
                return "既有分类器记录到系统低内存时间窗；"
                        + "请结合原始 ExitInfo 与内存时间线。";
            case "MANUAL_SESSION_CAPTURE":
                return "用户主动保存了当前诊断时间窗；尚无直接崩溃结论。";
            case "APPLICATION_EXIT_INFO":
                return "Android 将该物理进程退出分类为 "
                        + primary.eventCode
                        + "；这是系统分类，不自动证明 Guest 根因。";
            default:
                return "本地记录到一个诊断事件。";
        }
    }

    /**
     * Exit codes are built from the reason name, so an eventCode of LOW_MEMORY gives
     * SYSTEM_EXIT_LOW_MEMORY; the other known types map to fixed codes.
     */
    private static String buildPrimaryFindingCode(EvidenceEvent primary) {
        switch (primary.sourceType) {
            case "NATIVE_CRASH":
                return "NATIVE_FATAL_SIGNAL_RECORDED";
            case "NATIVE_RECOVERED_SIGNAL":
                return "NATIVE_SIGNAL_RECOVERED";
            case "JAVA_CRASH":
                return "VERIFIED_JAVA_THROWABLE";
            case "RUNTIME_ANOMALY":
                return "RUNTIME_ANOMALY_RECORDED";
            case "LAUNCH_FAILURE":
                return "GUEST_LAUNCH_FAILURE";
            case "LEGACY_LOW_MEMORY_EPISODE":
                return "LEGACY_LOW_MEMORY_EPISODE";
            case "MANUAL_SESSION_CAPTURE":
                return "MANUAL_SESSION_CAPTURE";
            case "APPLICATION_EXIT_INFO":
                return "SYSTEM_EXIT_" + primary.eventCode;
            default:
                return "LOCAL_EVENT_RECORDED";
        }
    }

    /**
     * Every session item is marked contextOnly true and directCrashEvidence false, whatever its
     * state. Totals count sessions without recoveredFlag, RECOVERED_ABRUPT states and
     * DEVICE_REBOOT end reasons.
     */
    private static JSONObject buildSessionSummary(
            List<DiagnosticSession> sessions,
            List<JSONObject> launches
    ) throws Exception {
        JSONObject summary = new JSONObject();
        summary.put("state", sessions.isEmpty()
                ? "UNAVAILABLE" : "AVAILABLE");
        summary.put("selectedSessions", sessions.size());
        JSONArray array = new JSONArray();
        int lifecycleEvents = 0;
        int incomplete = 0;
        int abruptContext = 0;
        int rebootContext = 0;
        int linkedLaunches = 0;
        for (DiagnosticSession session : sessions) {
            int linked = countLinkedHostLaunches(session, launches);
            linkedLaunches += linked;
            lifecycleEvents += session.events.size();
            if (!session.recoveredFlag) {
                incomplete++;
            }
            if ("RECOVERED_ABRUPT".equals(session.state)) {
                abruptContext++;
            }
            if ("DEVICE_REBOOT".equals(session.endReason)) {
                rebootContext++;
            }
            JSONObject item = new JSONObject();
            item.put("sessionId", session.sessionId);
            item.put("state", session.state);
            item.put("endReason", session.endReason);
            item.put("guestPackageName", session.guestPackageName);
            item.put("guestUserId", session.guestUserId);
            item.put("startedWallTimeMs", session.startedWallTimeMs);
            item.put("lastWallTimeMs", session.lastWallTimeMs);
            item.put("sealedWallTimeMs", session.sealedWallTimeMs);
            // manifestFinal comes from rebootDetected, eventsFilePresent from hostAlive, and
            // eventsComplete from recoveredFlag.
            item.put("manifestFinal", session.rebootDetected);
            item.put("eventsFilePresent", session.hostAlive);
            item.put("eventsComplete", session.recoveredFlag);
            item.put("lifecycleEventCount", session.events.size());
            item.put("linkedHostLaunchEventCount", linked);
            item.put("contextOnly", true);
            item.put("directCrashEvidence", false);
            item.put("recoveredAbruptContext",
                    "RECOVERED_ABRUPT".equals(session.state));
            item.put("deviceRebootContext",
                    "DEVICE_REBOOT".equals(session.endReason));
            array.put(item);
        }
        summary.put("sessions", array);
        summary.put("lifecycleEvents", lifecycleEvents);
        summary.put("incompleteSessions", incomplete);
        summary.put("recoveredAbruptSessions", abruptContext);
        summary.put("deviceRebootSessions", rebootContext);
        summary.put("linkedHostLaunchEvents", linkedLaunches);
        summary.put("hostLinkSemantics",
                "PACKAGE_USER_AND_TIME_CORRELATION_ONLY");
        summary.put("sessionSemantics",
                "RUNTIME_LIFECYCLE_CONTEXT_NOT_STANDALONE_CRASH_PROOF");
        return summary;
    }

    /**
     * Counts manifest records for the session's package within 30 s either side of its start. A
     * record with no user id (-1) matches any session user.
     */
    private static int countLinkedHostLaunches(
            DiagnosticSession session,
            List<JSONObject> launches
    ) {
        long start = Math.max(
                0L,
                session.startedWallTimeMs - SESSION_LINK_BEFORE_MS
        );
        long end = saturatingAdd(
                session.startedWallTimeMs,
                SESSION_LINK_AFTER_MS
        );
        int count = 0;
        for (JSONObject launch : launches) {
            if (!session.guestPackageName.equals(
                    launch.optString("packageName", "")
            )) {
                continue;
            }
            int launchUser = launch.optInt("userId", -1);
            if (launchUser >= 0 && launchUser != session.guestUserId) {
                continue;
            }
            long time = launch.optLong("timestampMs", 0L);
            if (time >= start && time <= end) {
                count++;
            }
        }
        return count;
    }

    /**
     * maxLevel is 0 when there are no records; a record lacking trimLevel does not raise the
     * maximum above what other records set.
     */
    private static JSONObject buildTrimSummary(List<JSONObject> records)
            throws Exception {
        JSONObject summary = new JSONObject();
        summary.put("events", records.size());
        int maximum = Integer.MIN_VALUE;
        TreeSet<String> names = new TreeSet<>();
        for (JSONObject record : records) {
            maximum = Math.max(maximum,
                    record.optInt("trimLevel", Integer.MIN_VALUE));
            String name = record.optString("trimLevelName", "");
            if (!name.isEmpty()) {
                names.add(name);
            }
        }
        summary.put("maxLevel", maximum == Integer.MIN_VALUE ? 0 : maximum);
        summary.put("levelNames",
                DiagnosticIncident.toJsonArray(new ArrayList<>(names)));
        return summary;
    }

    /**
     * Describes only the newest captured window, which is index 0 after selectRecentWindows' sort;
     * an empty list gives fixed defaults with stateIncomplete true.
     */
    private static JSONObject buildUsageSummary(List<JSONObject> windows)
            throws Exception {
        JSONObject summary = new JSONObject();
        summary.put("snapshots", windows.size());
        if (windows.isEmpty()) {
            summary.put("permissionState", "UNKNOWN");
            summary.put("queryStatus", "UNAVAILABLE");
            summary.put("stateIncomplete", true);
            summary.put("retainedEventCount", 0);
            return summary;
        }
        JSONObject header = windows.get(0);
        summary.put("permissionState",
                header.optString("permissionState", "UNKNOWN"));
        summary.put("queryStatus",
                header.optString("queryStatus", "UNKNOWN"));
        summary.put("stateIncomplete",
                header.optBoolean("stateIncomplete", true));
        summary.put("incompleteReasons",
                header.optJSONArray("incompleteReasons") != null
                        ? header.optJSONArray("incompleteReasons")
                        : new JSONArray());
        summary.put("windowStartMs", header.optLong("windowStartMs", 0L));
        summary.put("windowEndMs", header.optLong("windowEndMs", 0L));
        summary.put("retainedEventCount",
                header.optInt("retainedEventCount", 0));
        summary.put("foregroundTimelineCount",
                countItems(header.optJSONArray("foregroundTimeline")));
        summary.put("foregroundServiceHintCount",
                countItems(header.optJSONArray("foregroundServiceHints")));
        summary.put("recentlyActivePackageCount",
                countItems(header.optJSONArray("recentlyActivePackages")));
        summary.put("semantics",
                "CONTEXT_ONLY_NOT_PROCESS_LIVENESS_OR_CAUSALITY");
        return summary;
    }

    private static int countItems(JSONArray array) {
        return array != null ? array.length() : 0;
    }

    /**
     * Null becomes empty, and newline, carriage return and tab become spaces before the cut, so
     * each value stays on one line. For example, "a\nb" with maximum 2 gives "a ".
     */
    private static String truncate(String value, int maximum) {
        String safe = value != null
                ? value.replace('\n', ' ')
                .replace('\r', ' ')
                .replace('\t', ' ')
                : "";
        return safe.length() > maximum
                ? safe.substring(0, maximum) : safe;
    }

    /**
     * One piece of evidence with its time, identity keys, score and source record. The payload is
     * an ExitInfoRecord for exit events and a JSONObject otherwise.
     */
    private static final class EvidenceEvent {
        final String sourceType;
        final String sourceId;
        final long timestampMs;
        final int physicalPid;
        final String physicalProcess;
        final String guestPackage;
        final String guestProcess;
        final String eventCode;
        final boolean actionable;
        final String evidenceLevel;
        final int priority;
        final Object payload;

        EvidenceEvent(
                String sourceType,
                String sourceId,
                long timestampMs,
                int physicalPid,
                String physicalProcess,
                String guestPackage,
                String guestProcess,
                String eventCode,
                boolean actionable,
                String evidenceLevel,
                int priority,
                Object payload
        ) {
            // Every string goes through truncate, so no field is null and the isEmpty checks in
            // belongsToCluster and addEvent need no null guards.
            this.sourceType = truncate(sourceType, 64);
            this.sourceId = truncate(sourceId, 256);
            this.timestampMs = timestampMs;
            this.physicalPid = physicalPid;
            this.physicalProcess = truncate(physicalProcess, 256);
            this.guestPackage = truncate(guestPackage, 256);
            this.guestProcess = truncate(guestProcess, 256);
            this.eventCode = truncate(eventCode, 256);
            this.actionable = actionable;
            this.evidenceLevel = truncate(evidenceLevel, 64);
            this.priority = priority;
            this.payload = payload;
        }

        /**
         * Adds type-specific fields from the payload: memory, attribution and trace state for
         * exits; signal details for native events; source fields for Java crashes; and severity
         * for anomalies.
         */
        JSONObject toJson() throws Exception {
            JSONObject value = new JSONObject();
            value.put("sourceType", sourceType);
            value.put("sourceId", sourceId);
            value.put("timestampMs", timestampMs);
            value.put("physicalPid", physicalPid);
            value.put("physicalProcess", physicalProcess);
            value.put("guestPackage", guestPackage);
            value.put("guestProcess", guestProcess);
            value.put("eventCode", eventCode);
            value.put("actionable", actionable);
            value.put("evidenceLevel", evidenceLevel);
            if (payload instanceof ExitInfoRecord) {
                ExitInfoRecord record = (ExitInfoRecord) payload;
                value.put("exitPssKb", record.pssKb);
                value.put("exitRssKb", record.rssKb);
                value.put("exitMemorySemantics",
                        "SYSTEM_LAST_SAMPLE_NOT_DEATH_INSTANT");
                value.put("binaryAttribution", record.binaryAttribution);
                value.put("traceState", record.trace.state);
            } else if (payload instanceof JSONObject) {
                JSONObject payloadJson = (JSONObject) payload;
                if ("NATIVE_CRASH".equals(sourceType)
                        || "NATIVE_RECOVERED_SIGNAL".equals(sourceType)) {
                    value.put("signal", payloadJson.optInt("signal", 0));
                    value.put("siCode", payloadJson.optInt("siCode", 0));
                    value.put("state", payloadJson.optString("state", ""));
                } else if ("JAVA_CRASH".equals(sourceType)) {
                    value.put("sourceProcessType",
                            payloadJson.optString("sourceProcessType", ""));
                    value.put("captureLayer",
                            payloadJson.optString("captureLayer", ""));
                } else if ("RUNTIME_ANOMALY".equals(sourceType)) {
                    value.put("severity",
                            payloadJson.optString("severity", ""));
                }
            }
            return value;
        }
    }

    /**
     * Accumulates events and their identity keys. firstTimestamp and lastTimestamp start at the
     * extremes so the first addEvent sets both.
     */
    private static final class EvidenceCluster {
        final List<EvidenceEvent> events = new ArrayList<>();
        final Set<Integer> physicalPids = new HashSet<>();
        final Set<String> guestPackages = new HashSet<>();
        final Set<String> physicalProcesses = new HashSet<>();
        long firstTimestamp = Long.MAX_VALUE;
        long lastTimestamp = Long.MIN_VALUE;

        void addEvent(EvidenceEvent event) {
            events.add(event);
            firstTimestamp = Math.min(firstTimestamp, event.timestampMs);
            lastTimestamp = Math.max(lastTimestamp, event.timestampMs);
            // Only positive pids and non-empty names are recorded, matching the identity checks in
            // belongsToCluster.
            if (event.physicalPid > 0) {
                physicalPids.add(event.physicalPid);
            }
            if (!event.guestPackage.isEmpty()) {
                guestPackages.add(event.guestPackage);
            }
            if (!event.physicalProcess.isEmpty()) {
                physicalProcesses.add(event.physicalProcess);
            }
        }

        /**
         * 0 inside the cluster's span, otherwise the gap to the nearer end. For a span from 10 to
         * 20, 25 gives 5 and 4 gives 6.
         */
        long distanceTo(long timestamp) {
            if (timestamp < firstTimestamp) {
                return firstTimestamp - timestamp;
            }
            if (timestamp > lastTimestamp) {
                return timestamp - lastTimestamp;
            }
            return 0L;
        }
    }
}
