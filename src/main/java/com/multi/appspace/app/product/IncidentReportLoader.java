/*
 * Builds a diagnostics incident report by loading a session snapshot, finding candidate incidents
 * with ExitReasonFilter, saving up to 32 of them in an IncidentStore under the app's files
 * directory, and matching the store's latest incident back to a candidate. The store is synced
 * before it is read, so the latest stored incident can reflect the candidates just written.
 * IncidentReport holds the snapshot, the candidates, the sync result, the selection and the stored
 * incident, and renders them as line-oriented key=value text.
 */
package com.multi.appspace.app.product;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class IncidentReportLoader {
    private IncidentReportLoader() {}

    /**
     * Passes a pinned time of 0, which load never passes.
     */
    static IncidentReport loadLatest(Context context) {
        return buildIncident(context, 0L);
    }

    /**
     * Clamps the requested time to at least 1 so that it stays distinct from the 0 used by
     * loadLatest; for example, -5 and 0 both become 1.
     */
    static IncidentReport load(Context context, long incidentTimeMs) {
        return buildIncident(context, Math.max(1L, incidentTimeMs));
    }

    // Picks the candidate with the stored incident's id, or else the one sharing the most
    // source ids with it (ties broken by closest time); null when nothing matches.
    private static DiagnosticIncident pickCandidate(
            IncidentStore.StoredIncident stored,
            List<DiagnosticIncident> candidates) {
        if (stored == null || candidates == null) {
            return null;
        }

        // Copies the source ids into a HashSet so each tag lookup is constant time; a tag repeated
        // in a candidate counts once per occurrence.
        Set<String> sourceIds = new HashSet<>(stored.sourceIds);
        DiagnosticIncident best = null;
        int bestOverlap = 0;
        long bestDelta = Long.MAX_VALUE;

        for (DiagnosticIncident candidate : candidates) {
            int overlap = 0;
            for (String tag : candidate.tags) {
                if (sourceIds.contains(tag)) {
                    overlap++;
                }
            }
            long delta = absDifference(candidate.recordedAtMs, stored.incidentTimeMs);
            // An id match is returned at once. Otherwise a later candidate displaces an earlier one
            // if it shares strictly more tags or ties on a nonzero overlap at a closer time.
            if (candidate.incidentId.equals(stored.incidentId)) {
                return candidate;
            }
            if (overlap > bestOverlap
                    || (overlap == bestOverlap
                    && overlap > 0
                    && delta < bestDelta)) {
                best = candidate;
                bestOverlap = overlap;
                bestDelta = delta;
            }
        }

        // Because bestOverlap starts at 0, a candidate sharing no ids is never chosen, and an
        // exact time tie keeps the earlier candidate.
        return bestOverlap > 0 ? best : null;
    }

    /**
     * Computes the distance between two times without relying on a subtraction that could wrap.
     */
    private static long absDifference(long first, long second) {
        long diff = first >= second ? first - second : second - first;
        // If the subtraction overflows, the result is clamped to the largest distance. For
        // example, Long.MAX_VALUE minus -1 wraps to Long.MIN_VALUE and is returned as
        // Long.MAX_VALUE.
        return diff < 0 ? Long.MAX_VALUE : diff;
    }

    private static IncidentReport buildIncident(Context context, long pinnedIncidentTimeMs) {
        // Uses the application context when there is one and otherwise falls back to the given
        // context.
        Context appContext = context.getApplicationContext() == null
                ? context
                : context.getApplicationContext();
        SessionSnapshot snapshot = new DiagnosticsSnapshotLoader(appContext).loadDiagnostics();
        List<DiagnosticIncident> candidates = ExitReasonFilter.analyzeAt(
                snapshot,
                pinnedIncidentTimeMs);
        // Only the first 32 candidates are persisted, and the subList is copied so the store gets
        // an independent list rather than a view. Selection and the report still use the full
        // candidate list.
        List<DiagnosticIncident> persisted = candidates.size() <= 32
                ? candidates
                : new ArrayList<>(candidates.subList(0, 32));
        IncidentStore store = new IncidentStore(appContext.getFilesDir());
        IncidentStore.SyncResult syncResult = store.syncIncidents(persisted, System.currentTimeMillis());
        IncidentStore.StoredIncident stored = store.latestIncident();
        DiagnosticIncident selected = pickCandidate(stored, candidates);
        // When no candidate matches the stored incident, the snapshot is analyzed again at the
        // latest manual capture time. That second result is used only for selection and is neither
        // stored nor reported as candidates.
        if (selected == null && stored != null) {
            long manualCaptureTime = latestManualCaptureTime(stored.json);
            if (manualCaptureTime > 0L) {
                selected = pickCandidate(
                        stored,
                        ExitReasonFilter.analyzeAt(snapshot, manualCaptureTime));
            }
        }
        // Without a stored incident, the state is NO_INCIDENT when there were no candidates and
        // STORE_FAILED otherwise. With one, the state is PARTIAL if any write failed during the
        // sync and AVAILABLE if none did.
        String baseState = stored == null
                ? (candidates.isEmpty() ? "NO_INCIDENT" : "STORE_FAILED")
                : syncResult.failedCount > 0 ? "PARTIAL" : "AVAILABLE";
        return new IncidentReport(baseState, snapshot, candidates, syncResult, selected, stored);
    }

    // Latest timestamp among the incident's manual session capture anchors, or 0 if none.
    static long latestManualCaptureTime(JSONObject incident) {
        if (incident == null) return 0L;
        JSONArray anchors = incident.optJSONArray("anchors");
        if (anchors == null) return 0L;
        long latest = 0L;
        for (int index = 0; index < anchors.length(); index++) {
            JSONObject anchor = anchors.optJSONObject(index);
            if (anchor != null && "MANUAL_SESSION_CAPTURE".equals(anchor.optString("sourceType", ""))) {
                latest = Math.max(latest, anchor.optLong("timestampMs", 0L));
            }
        }
        return latest;
    }

    static final class IncidentReport {
        final String state;
        final SessionSnapshot snapshot;
        final List<DiagnosticIncident> candidates;
        final IncidentStore.SyncResult storeResult;
        final DiagnosticIncident candidate;
        final IncidentStore.StoredIncident stored;

        IncidentReport(
                String state,
                SessionSnapshot snapshot,
                List<DiagnosticIncident> candidates,
                IncidentStore.SyncResult storeResult,
                DiagnosticIncident candidate,
                IncidentStore.StoredIncident stored) {
            this.state = state;
            this.snapshot = snapshot;
            // Copies the candidates into an unmodifiable list, so later changes to the caller's
            // list do not reach the report.
            this.candidates = Collections.unmodifiableList(new ArrayList<>(candidates));
            this.storeResult = storeResult;
            this.candidate = candidate;
            this.stored = stored;
        }

        /**
         * Derives a state from the stored incident's evidenceGaps and ignores the sync result, so
         * it can differ from state. For example, a stored incident with no gaps after a sync with
         * a failure gives state PARTIAL here but AVAILABLE from this method.
         */
        String computeState() {
            if (stored == null) {
                return "NO_INCIDENT";
            }
            JSONArray gaps = stored.json.optJSONArray("evidenceGaps");
            return gaps == null || gaps.length() == 0 ? "AVAILABLE" : "PARTIAL";
        }

        /**
         * Writes the header, the state, the candidate count and the store counters, followed
         * either by a no-incident notice or by the stored incident's fields. Missing JSON sections
         * fall back to defaults such as "[]" or "UNKNOWN".
         */
        String toReport() {
            StringBuilder report = new StringBuilder(4096);
            line(report, "===== Diagnostics V2 incident =====");
            field(report, "incidentState", state);
            field(report, "correlatedCandidates", String.valueOf(candidates.size()));
            // The enriched counter prints replacedCount, and retained and bytes come from the
            // prune result of the sync.
            field(report, "store", "inserted=" + storeResult.createdCount
                    + " enriched=" + storeResult.replacedCount
                    + " unchanged=" + storeResult.unchangedCount
                    + " failed=" + storeResult.failedCount
                    + " retained=" + storeResult.pruneResult.retainedCount
                    + " bytes=" + storeResult.pruneResult.retainedBytes);
            if (stored == null) {
                // Fixed explanatory notice shown when no incident is stored.
                line(report, "未形成 incident：当前本地记录中没有直接退出/崩溃/启动失败锚点，"
                        + "且用户没有主动保存当前时间窗。");
            } else {
                JSONObject incident = stored.json;
                JSONObject memory = incident.optJSONObject("memorySummary");
                JSONObject identity = incident.optJSONObject("identitySummary");
                JSONObject usage = incident.optJSONObject("usageSummary");
                JSONObject sessionSummary = incident.optJSONObject("sessionSummary");
                field(report, "incidentId", stored.incidentId);
                field(report, "revision", String.valueOf(stored.revision));
                field(report, "incidentTime", formatTime(stored.incidentTimeMs));
                field(report, "actionable", String.valueOf(stored.actionable));
                field(report, "evidenceLevel", stored.highestEvidenceLevel);
                field(report, "primaryFindingCode", stored.primaryFindingCode);
                line(report, stored.primaryFinding);
                field(report, "memoryConclusionCodes", memory == null
                        ? "[]"
                        : codeList(memory.optJSONArray("conclusionCodes")));
                field(report, "identityConfidence", identity == null
                        ? "UNKNOWN"
                        : identity.optString("bestConfidence", "UNKNOWN"));
                // If usageSummary lacks stateIncomplete, the report shows incomplete=true.
                if (usage != null) {
                    field(report, "usageContext", "permission="
                            + usage.optString("permissionState", "UNKNOWN")
                            + " query=" + usage.optString("queryStatus", "UNKNOWN")
                            + " incomplete=" + usage.optBoolean("stateIncomplete", true)
                            + " events=" + usage.optInt("retainedEventCount", 0));
                }
                if (sessionSummary != null) {
                    field(report, "diagnosticSessions",
                            "state=" + sessionSummary.optString("state", "UNKNOWN")
                                    + " selected="
                                    + sessionSummary.optInt("selectedSessions", 0)
                                    + " lifecycleEvents="
                                    + sessionSummary.optInt("lifecycleEvents", 0)
                                    + " hostLaunchLinks="
                                    + sessionSummary.optInt("linkedHostLaunchEvents", 0)
                                    + " incomplete="
                                    + sessionSummary.optInt("incompleteSessions", 0));
                }
                field(report, "evidenceGaps", codeList(incident.optJSONArray("evidenceGaps")));
                // Fixed note that closes each incident section.
                line(report, "说明: 时间相邻、内存趋势和 Usage 事件只用于关联；"
                        + "除直接系统/进程记录外，不升级为因果结论。");
            }
            // A trailing empty line separates this block from any text appended after it.
            line(report, "");
            return report.toString();
        }

        /**
         * Drops empty entries and formats the rest with List.toString. For example, the entries A,
         * an empty string and B produce "[A, B]".
         */
        private static String codeList(JSONArray values) {
            if (values == null || values.length() == 0) return "[]";
            List<String> result = new ArrayList<>();
            for (int index = 0; index < values.length(); index++) {
                String value = values.optString(index, "");
                if (!value.isEmpty()) result.add(value);
            }
            return result.toString();
        }

        /**
         * Timestamps of 0 or below print "unknown". Otherwise the time is formatted in the default
         * time zone with Locale.US and a numeric offset, using a new formatter on each call so
         * that no instance is shared.
         */
        private static String formatTime(long timestampMs) {
            return timestampMs <= 0
                    ? "unknown"
                    : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US)
                    .format(new Date(timestampMs));
        }

        /**
         * The value is joined to the name before line sees it, so a null value prints as
         * "name=null" rather than as a blank.
         */
        private static void field(StringBuilder report, String name, String value) {
            line(report, name + "=" + value);
        }

        /**
         * A null value becomes an empty line, and each call ends with a single newline.
         */
        private static void line(StringBuilder report, String value) {
            report.append(value == null ? "" : value).append('\n');
        }
    }
}
