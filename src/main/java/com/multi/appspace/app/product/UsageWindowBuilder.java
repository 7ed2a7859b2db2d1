/*
 * Builds a DiagnosticSnapshot from raw usage events: keeps supported events inside the window,
 * sorts them by time and keeps the earliest 512, then pairs activity resumes with their pause,
 * stop or destroy and foreground-service starts with their stops into spans keyed by
 * LaunchEvent.describe(). Spans open at a device shutdown or startup end there, and those still
 * open after the last event end at the window end. Outputs are sorted and capped, recently active
 * packages are ranked, and anomaly tags are gathered once each in first-seen order.
 */
package com.multi.appspace.app.product;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class UsageWindowBuilder {
    /**
     * Result codes stored in the snapshot; buildWindow maps each non-OK code to one anomaly tag.
     */
    static final String RESULT_OK = "OK";
    static final String RESULT_EMPTY = "EMPTY";
    static final String RESULT_NOT_AUTHORIZED = "NOT_AUTHORIZED";
    static final String RESULT_USER_LOCKED = "USER_LOCKED";
    static final String RESULT_SERVICE_UNAVAILABLE = "SERVICE_UNAVAILABLE";
    static final String RESULT_QUERY_FAILED = "QUERY_FAILED";

    /**
     * Compared against UsageEvents.Event.getEventType() values passed in by UsageSnapshotLoader.
     */
    static final int TYPE_ACTIVITY_RESUMED = 1;
    static final int TYPE_ACTIVITY_PAUSED = 2;
    static final int TYPE_ACTIVITY_STOPPED = 23;
    static final int TYPE_ACTIVITY_DESTROYED = 24;
    static final int TYPE_FOREGROUND_SERVICE_START = 19;
    static final int TYPE_FOREGROUND_SERVICE_STOP = 20;
    static final int TYPE_SCREEN_INTERACTIVE = 15;
    static final int TYPE_SCREEN_NON_INTERACTIVE = 16;
    static final int TYPE_KEYGUARD_SHOWN = 17;
    static final int TYPE_KEYGUARD_HIDDEN = 18;
    static final int TYPE_DEVICE_SHUTDOWN = 26;
    static final int TYPE_DEVICE_STARTUP = 27;

    /**
     * Caps on kept input events, activity spans, service hints and active package names.
     */
    static final int MAX_EVENTS = 512;
    static final int MAX_ACTIVITY_SPANS = 192;
    static final int MAX_SERVICE_SPANS = 192;
    static final int MAX_KEYS = 96;

    private UsageWindowBuilder() {
    }

    static DiagnosticSnapshot buildWindow(
            long generatedAtMs,
            long queryAtMs,
            long requestedStartMs,
            long requestedEndMs,
            boolean boundedQuery,
            String permissionState,
            String queryResult,
            int sourceEventCount,
            List<LaunchEvent> launchEvents,
            List<String> boundaryAnomalies
    ) {
        // A negative start is floored at 0 and the end is never before the start, so the filter
        // below has a valid range.
        long start = Math.max(0L, requestedStartMs);
        long end = Math.max(start, requestedEndMs);

        List<LaunchEvent> inWindow = new ArrayList<>();
        if (launchEvents != null) {
            for (LaunchEvent event : launchEvents) {
                // Both window ends are inclusive; nulls and unsupported types are dropped.
                if (event != null && isSupportedEvent(event.eventType) && event.timestampMs >= start && event.timestampMs <= end) {
                    inWindow.add(event);
                }
            }
        }
        // Collections.sort is stable, so events with equal timestamps keep their input order.
        Collections.sort(inWindow, Comparator.comparingLong(UsageWindowBuilder::eventTime));

        LinkedHashSet<String> anomalies = new LinkedHashSet<>();
        if (boundaryAnomalies != null) {
            anomalies.addAll(boundaryAnomalies);
        }

        // Any non-OK result adds one tag; NOT_AUTHORIZED picks PERMISSION_REVOKED only when
        // permissionState is exactly REVOKED, and unknown codes fall back to QUERY_FAILED.
        if (!RESULT_OK.equals(queryResult)) {
            if (RESULT_EMPTY.equals(queryResult)) {
                anomalies.add("EMPTY_RESULT");
            } else if (RESULT_NOT_AUTHORIZED.equals(queryResult)) {
                anomalies.add("REVOKED".equals(permissionState)
                        ? "PERMISSION_REVOKED"
                        : "PERMISSION_NOT_GRANTED");
            } else if (RESULT_USER_LOCKED.equals(queryResult)) {
                anomalies.add("USER_LOCKED");
            } else if (RESULT_SERVICE_UNAVAILABLE.equals(queryResult)) {
                anomalies.add("CAPABILITY_UNAVAILABLE");
            } else {
                anomalies.add("QUERY_FAILED");
            }
        }

        int matchingCount = inWindow.size();
        // Keeps the earliest events: 600 matching give 512 kept and 88 omitted, and matchingCount
        // reports the count before the cap.
        int retained = Math.min(matchingCount, MAX_EVENTS);
        List<LaunchEvent> selected = new ArrayList<>(inWindow.subList(0, retained));
        int omitted = Math.max(0, matchingCount - retained);
        if (omitted > 0) {
            anomalies.add("EVENT_LIMIT_REACHED");
        }

        // Open spans by key; the key sets hold keys already closed in the window, so a repeated
        // close is ignored.
        Map<String, OpenActivity> currentActivities = new LinkedHashMap<>();
        Set<String> openActivityKeys = new HashSet<>();
        Map<String, OpenService> currentServices = new LinkedHashMap<>();
        Set<String> openServiceKeys = new HashSet<>();
        // Latest activity or service timestamp per package; processing in time order makes the
        // last write the latest.
        Map<String, Long> lastActive = new HashMap<>();
        List<DiagnosticSnapshot.ForegroundInterval> activitySpans = new ArrayList<>();
        List<DiagnosticSnapshot.ServiceHint> serviceHints = new ArrayList<>();

        for (LaunchEvent event : selected) {
            // Events with an empty package name do not count towards recency.
            if (!event.packageName.isEmpty() && tracksKey(event.eventType)) {
                lastActive.put(event.packageName, event.timestampMs);
            }

            // Screen and keyguard events stay in selected but build no spans.
            switch (event.eventType) {
                case TYPE_ACTIVITY_RESUMED:
                    openActivity(event, currentActivities, openActivityKeys, activitySpans, anomalies);
                    break;
                case TYPE_ACTIVITY_PAUSED:
                case TYPE_ACTIVITY_STOPPED:
                case TYPE_ACTIVITY_DESTROYED:
                    closeActivity(event, start, currentActivities, openActivityKeys, activitySpans, anomalies);
                    break;
                case TYPE_FOREGROUND_SERVICE_START:
                    openService(event, currentServices, openServiceKeys, serviceHints, anomalies);
                    break;
                case TYPE_FOREGROUND_SERVICE_STOP:
                    closeService(event, start, currentServices, openServiceKeys, serviceHints, anomalies);
                    break;
                // A device boundary ends every open span at its timestamp and forgets closed keys,
                // so a later close without a resume is treated as starting at the window start.
                case TYPE_DEVICE_SHUTDOWN:
                case TYPE_DEVICE_STARTUP:
                    anomalies.add("DEVICE_RESTART_OR_SHUTDOWN");
                    flushOpenSpans(event.timestampMs, currentActivities, currentServices, activitySpans, serviceHints);
                    openActivityKeys.clear();
                    openServiceKeys.clear();
                    break;
                default:
                    break;
            }
        }

        // Each kind's tag is added once however many spans are still open.
        for (OpenActivity activity : currentActivities.values()) {
            activitySpans.add(new DiagnosticSnapshot.ForegroundInterval(
                    activity.packageName,
                    activity.className,
                    activity.startTime,
                    end,
                    "WINDOW_END",
                    true,
                    false
            ));
            anomalies.add("ACTIVITY_OPEN_AT_WINDOW_END");
        }
        for (OpenService service : currentServices.values()) {
            serviceHints.add(new DiagnosticSnapshot.ServiceHint(
                    service.packageName,
                    service.className,
                    service.startTime,
                    end,
                    true,
                    false
            ));
            anomalies.add("FOREGROUND_SERVICE_OPEN_AT_WINDOW_END");
        }

        // Sorted by start, then package, then class, so the caps below keep the earliest spans.
        Collections.sort(activitySpans, Comparator
                .comparingLong((DiagnosticSnapshot.ForegroundInterval interval) -> interval.resumedAtMs)
                .thenComparing(interval -> interval.packageName)
                .thenComparing(interval -> interval.className));
        Collections.sort(serviceHints, Comparator
                .comparingLong((DiagnosticSnapshot.ServiceHint hint) -> hint.startedAtMs)
                .thenComparing(hint -> hint.packageName)
                .thenComparing(hint -> hint.className));

        if (activitySpans.size() > MAX_ACTIVITY_SPANS) {
            activitySpans = new ArrayList<>(activitySpans.subList(0, MAX_ACTIVITY_SPANS));
            anomalies.add("OUTPUT_LIMIT_REACHED");
        }
        // Both caps share OUTPUT_LIMIT_REACHED, which the set records once.
        if (serviceHints.size() > MAX_SERVICE_SPANS) {
            serviceHints = new ArrayList<>(serviceHints.subList(0, MAX_SERVICE_SPANS));
            anomalies.add("OUTPUT_LIMIT_REACHED");
        }

        // Most recently active packages first.
        List<Map.Entry<String, Long>> activeEntries = new ArrayList<>(lastActive.entrySet());
        // Equal timestamps fall back to ascending package name.
        Collections.sort(activeEntries, Comparator
                .comparingLong(Map.Entry<String, Long>::getValue).reversed()
                .thenComparing(Map.Entry::getKey));
        List<String> activePackages = new ArrayList<>();
        for (Map.Entry<String, Long> entry : activeEntries) {
            // The tag is added only when a 97th package exists; exactly 96 fill the list without
            // it.
            if (activePackages.size() >= MAX_KEYS) {
                anomalies.add("OUTPUT_LIMIT_REACHED");
                break;
            }
            activePackages.add(entry.getKey());
        }

        // Anomalies are copied in first-added order.
        return new DiagnosticSnapshot(
                generatedAtMs,
                queryAtMs,
                start,
                end,
                boundedQuery,
                permissionState,
                queryResult,
                new ArrayList<>(anomalies),
                sourceEventCount,
                matchingCount,
                omitted,
                selected,
                activitySpans,
                serviceHints,
                activePackages
        );
    }

    /**
     * An activity resumed and not yet closed, with its resume time.
     */
    private static final class OpenActivity {
        final String packageName;
        final String className;
        final long startTime;

        OpenActivity(String packageName, String className, long startTime) {
            this.packageName = packageName;
            this.className = className;
            this.startTime = startTime;
        }
    }

    /**
     * A foreground service started and not yet stopped, with its start time.
     */
    private static final class OpenService {
        final String packageName;
        final String className;
        final long startTime;

        OpenService(String packageName, String className, long startTime) {
            this.packageName = packageName;
            this.className = className;
            this.startTime = startTime;
        }
    }

    /**
     * Ends every open activity and service at boundaryMs, activities with reason DEVICE_BOUNDARY,
     * and empties both maps; the caller clears the closed-key sets.
     */
    private static void flushOpenSpans(
            long boundaryMs,
            Map<String, OpenActivity> activities,
            Map<String, OpenService> services,
            List<DiagnosticSnapshot.ForegroundInterval> activitySpans,
            List<DiagnosticSnapshot.ServiceHint> serviceHints
    ) {
        for (OpenActivity activity : activities.values()) {
            activitySpans.add(new DiagnosticSnapshot.ForegroundInterval(
                    activity.packageName,
                    activity.className,
                    activity.startTime,
                    boundaryMs,
                    "DEVICE_BOUNDARY",
                    true,
                    false
            ));
        }
        for (OpenService service : services.values()) {
            serviceHints.add(new DiagnosticSnapshot.ServiceHint(
                    service.packageName,
                    service.className,
                    service.startTime,
                    boundaryMs,
                    true,
                    false
            ));
        }
        activities.clear();
        services.clear();
    }

    /**
     * Unlisted types render as EVENT_ and the number, e.g. 5 gives EVENT_5.
     */
    static String eventName(int eventType) {
        switch (eventType) {
            case TYPE_ACTIVITY_RESUMED:
                return "ACTIVITY_RESUMED";
            case TYPE_ACTIVITY_PAUSED:
                return "ACTIVITY_PAUSED";
            case TYPE_ACTIVITY_STOPPED:
                return "ACTIVITY_STOPPED";
            case TYPE_ACTIVITY_DESTROYED:
                return "ACTIVITY_DESTROYED";
            case TYPE_FOREGROUND_SERVICE_START:
                return "FOREGROUND_SERVICE_START";
            case TYPE_FOREGROUND_SERVICE_STOP:
                return "FOREGROUND_SERVICE_STOP";
            case TYPE_SCREEN_INTERACTIVE:
                return "SCREEN_INTERACTIVE";
            case TYPE_SCREEN_NON_INTERACTIVE:
                return "SCREEN_NON_INTERACTIVE";
            case TYPE_KEYGUARD_SHOWN:
                return "KEYGUARD_SHOWN";
            case TYPE_KEYGUARD_HIDDEN:
                return "KEYGUARD_HIDDEN";
            case TYPE_DEVICE_SHUTDOWN:
                return "DEVICE_SHUTDOWN";
            case TYPE_DEVICE_STARTUP:
                return "DEVICE_STARTUP";
            default:
                return "EVENT_" + eventType;
        }
    }

    /**
     * Across span constructors the two flags follow one pattern: the first is true when the start
     * came from a resume seen in the window, the second when the end came from a close event. A
     * matched close ends the span at the close with its event name as reason and marks the key
     * closed, so RESUMED 100, PAUSED 200, STOPPED 300 give one span 100–200.
     */
    private static void closeActivity(
            LaunchEvent event,
            long start,
            Map<String, OpenActivity> currentActivities,
            Set<String> openActivityKeys,
            List<DiagnosticSnapshot.ForegroundInterval> activitySpans,
            Set<String> anomalies
    ) {
        String key = event.describe();
        OpenActivity current = currentActivities.remove(key);

        if (current != null) {
            activitySpans.add(new DiagnosticSnapshot.ForegroundInterval(
                    current.packageName,
                    current.className,
                    current.startTime,
                    event.timestampMs,
                    eventName(event.eventType),
                    true,
                    true
            ));
            openActivityKeys.add(key);
            return;
        }

        // Already closed in this window: later pause, stop or destroy events add nothing.
        if (openActivityKeys.contains(key)) {
            return;
        }

        // Closed without a resume inside the window: assume it was open since the window start.
        activitySpans.add(new DiagnosticSnapshot.ForegroundInterval(
                event.packageName,
                event.className,
                start,
                event.timestampMs,
                eventName(event.eventType),
                false,
                true
        ));
        // Marked closed so further close events for this key are ignored; the anomaly flags the
        // assumed start.
        openActivityKeys.add(key);
        anomalies.add("ACTIVITY_STARTED_BEFORE_WINDOW");
    }

    /**
     * A second resume for an open key ends the earlier span at the new resume with
     * DUPLICATE_RESUME and opens a new one: RESUMED 100 then RESUMED 150 give a span 100–150 and
     * an open span from 150. Resuming also clears the key's closed mark.
     */
    private static void openActivity(
            LaunchEvent event,
            Map<String, OpenActivity> currentActivities,
            Set<String> openActivityKeys,
            List<DiagnosticSnapshot.ForegroundInterval> activitySpans,
            Set<String> anomalies
    ) {
        String key = event.describe();
        OpenActivity previous = currentActivities.put(key, new OpenActivity(
                event.packageName,
                event.className,
                event.timestampMs
        ));
        openActivityKeys.remove(key);
        if (previous != null) {
            activitySpans.add(new DiagnosticSnapshot.ForegroundInterval(
                    previous.packageName,
                    previous.className,
                    previous.startTime,
                    event.timestampMs,
                    "DUPLICATE_RESUME",
                    true,
                    false
            ));
            anomalies.add("ACTIVITY_PAIRING_AMBIGUOUS");
        }
    }

    /**
     * Unlike activities, a second start for an open service keeps the first start time and adds
     * only an anomaly: START 100, START 150, STOP 300 give one hint 100–300.
     */
    private static void openService(
            LaunchEvent event,
            Map<String, OpenService> currentServices,
            Set<String> openServiceKeys,
            List<DiagnosticSnapshot.ServiceHint> serviceHints,
            Set<String> anomalies
    ) {
        String key = event.describe();
        OpenService existing = currentServices.get(key);
        openServiceKeys.remove(key);
        if (existing != null) {
            anomalies.add("FOREGROUND_SERVICE_PAIRING_AMBIGUOUS");
            return;
        }
        currentServices.put(key, new OpenService(
                event.packageName,
                event.className,
                event.timestampMs
        ));
    }

    /**
     * Mirrors closeActivity: a matched stop ends the hint at the stop, a stop with no start in the
     * window is hinted from the window start, and repeat stops are ignored.
     */
    private static void closeService(
            LaunchEvent event,
            long start,
            Map<String, OpenService> currentServices,
            Set<String> openServiceKeys,
            List<DiagnosticSnapshot.ServiceHint> serviceHints,
            Set<String> anomalies
    ) {
        String key = event.describe();
        OpenService current = currentServices.remove(key);

        if (current != null) {
            serviceHints.add(new DiagnosticSnapshot.ServiceHint(
                    current.packageName,
                    current.className,
                    current.startTime,
                    event.timestampMs,
                    true,
                    true
            ));
            openServiceKeys.add(key);
            return;
        }

        if (openServiceKeys.contains(key)) {
            return;
        }

        serviceHints.add(new DiagnosticSnapshot.ServiceHint(
                event.packageName,
                event.className,
                start,
                event.timestampMs,
                false,
                true
        ));
        openServiceKeys.add(key);
        anomalies.add("FOREGROUND_SERVICE_STARTED_BEFORE_WINDOW");
    }

    /**
     * Shared with UsageSnapshotLoader, so the query loop and the window filter accept the same
     * twelve types.
     */
    static boolean isSupportedEvent(int eventType) {
        switch (eventType) {
            case TYPE_ACTIVITY_RESUMED:
            case TYPE_ACTIVITY_PAUSED:
            case TYPE_ACTIVITY_STOPPED:
            case TYPE_ACTIVITY_DESTROYED:
            case TYPE_FOREGROUND_SERVICE_START:
            case TYPE_FOREGROUND_SERVICE_STOP:
            case TYPE_SCREEN_INTERACTIVE:
            case TYPE_SCREEN_NON_INTERACTIVE:
            case TYPE_KEYGUARD_SHOWN:
            case TYPE_KEYGUARD_HIDDEN:
            case TYPE_DEVICE_SHUTDOWN:
            case TYPE_DEVICE_STARTUP:
                return true;
            default:
                return false;
        }
    }

    /**
     * Only the six activity and foreground-service types update package recency.
     */
    private static boolean tracksKey(int eventType) {
        return eventType == TYPE_ACTIVITY_RESUMED
                || eventType == TYPE_ACTIVITY_PAUSED
                || eventType == TYPE_ACTIVITY_STOPPED
                || eventType == TYPE_ACTIVITY_DESTROYED
                || eventType == TYPE_FOREGROUND_SERVICE_START
                || eventType == TYPE_FOREGROUND_SERVICE_STOP;
    }

    private static long eventTime(LaunchEvent event) {
        return event.timestampMs;
    }
}
