/*
 * Holds one immutable capture of usage-event diagnostics and turns it into a JSON object. The
 * capture covers a time window, permission and query status, event counters, launch events,
 * foreground intervals, service hints and recently active packages. The constructor normalises
 * every input once: negative times and counts become zero, end times are raised to their start,
 * null strings become empty, and lists are copied into unmodifiable lists, so toJson can write the
 * fields without further checks. The two nested classes apply the same rules to their own times
 * and serialise themselves into the snapshot's arrays.
 */
package com.multi.appspace.app.product;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DiagnosticSnapshot {
    /**
     * Emitted as "schemaVersion" at the top of every object that toJson builds.
     */
    static final int SCHEMA_VERSION = 1;

    final long capturedAtMs;
    final long referenceTimeMs;
    final long windowStartMs;
    final long windowEndMs;
    final boolean incidentAnchored;
    final String permissionState;
    final String queryStatus;
    final List<String> incompleteReasons;
    /**
     * Not a constructor parameter: it is derived from incompleteReasons, so it is true exactly
     * when at least one reason was supplied.
     */
    final boolean stateIncomplete;
    final int scannedEventCount;
    final int acceptedEventCount;
    final int droppedEventCount;
    final List<LaunchEvent> events;
    final List<ForegroundInterval> foregroundTimeline;
    final List<ServiceHint> foregroundServiceHints;
    final List<String> recentlyActivePackages;

    DiagnosticSnapshot(long capturedAtMs,
            long referenceTimeMs,
            long windowStartMs,
            long windowEndMs,
            boolean incidentAnchored,
            String permissionState,
            String queryStatus,
            List<String> incompleteReasons,
            int scannedEventCount,
            int acceptedEventCount,
            int droppedEventCount,
            List<LaunchEvent> events,
            List<ForegroundInterval> foregroundTimeline,
            List<ServiceHint> foregroundServiceHints,
            List<String> recentlyActivePackages) {
        this.capturedAtMs = Math.max(0L, capturedAtMs);
        this.referenceTimeMs = Math.max(0L, referenceTimeMs);
        this.windowStartMs = Math.max(0L, windowStartMs);
        // Clamped against the already clamped start, so the window is never reversed: start 200
        // with end 100 gives 200 to 200, and start -5 with end 100 gives 0 to 100.
        this.windowEndMs = Math.max(this.windowStartMs, windowEndMs);
        this.incidentAnchored = incidentAnchored;
        this.permissionState = nullToEmpty(permissionState);
        this.queryStatus = nullToEmpty(queryStatus);
        this.incompleteReasons = unmodifiableCopy(incompleteReasons);
        // Must run after the copy above because it reads the normalised list, so a null reason
        // list becomes empty and yields false.
        this.stateIncomplete = !this.incompleteReasons.isEmpty();
        this.scannedEventCount = Math.max(0, scannedEventCount);
        this.acceptedEventCount = Math.max(0, acceptedEventCount);
        this.droppedEventCount = Math.max(0, droppedEventCount);
        this.events = unmodifiableCopy(events);
        this.foregroundTimeline = unmodifiableCopy(foregroundTimeline);
        this.foregroundServiceHints = unmodifiableCopy(foregroundServiceHints);
        this.recentlyActivePackages = unmodifiableCopy(recentlyActivePackages);
    }

    /**
     * Null and empty lists both become Collections.emptyList(). Any other list is copied into a
     * new ArrayList before wrapping, so later changes to the caller's list do not reach the
     * snapshot. The elements themselves are shared.
     */
    private static <T> List<T> unmodifiableCopy(List<T> source) {
        if (source == null || source.isEmpty()) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(new ArrayList<>(source));
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    private static JSONArray toJsonArray(List<String> values) {
        JSONArray array = new JSONArray();
        for (String value : values) {
            array.put(value);
        }
        return array;
    }

    /**
     * Writes the normalised fields one by one, then one array per list. A JSONException from any
     * put or nested toJson propagates to the caller.
     */
    JSONObject toJson() throws JSONException {
        JSONObject root = new JSONObject();
        root.put("schemaVersion", SCHEMA_VERSION);
        root.put("capturedAtMs", capturedAtMs);
        root.put("referenceTimeMs", referenceTimeMs);
        root.put("windowStartMs", windowStartMs);
        root.put("windowEndMs", windowEndMs);
        root.put("incidentAnchored", incidentAnchored);
        root.put("permissionState", permissionState);
        root.put("queryStatus", queryStatus);
        root.put("stateIncomplete", stateIncomplete);
        root.put("incompleteReasons", toJsonArray(incompleteReasons));
        root.put("scannedEventCount", scannedEventCount);
        root.put("acceptedEventCount", acceptedEventCount);
        // Not a stored field but the size of the retained event list, written next to the scanned,
        // accepted and dropped counters and free to differ from acceptedEventCount.
        root.put("retainedEventCount", events.size());
        root.put("droppedEventCount", droppedEventCount);

        // Each launch event serialises itself, in the list's order.
        JSONArray eventArray = new JSONArray();
        for (LaunchEvent event : events) {
            eventArray.put(event.toJson());
        }
        root.put("events", eventArray);

        JSONArray intervalArray = new JSONArray();
        for (ForegroundInterval interval : foregroundTimeline) {
            intervalArray.put(interval.toJson());
        }
        root.put("foregroundTimeline", intervalArray);

        JSONArray serviceArray = new JSONArray();
        for (ServiceHint serviceHint : foregroundServiceHints) {
            serviceArray.put(serviceHint.toJson());
        }
        root.put("foregroundServiceHints", serviceArray);
        root.put("recentlyActivePackages", toJsonArray(recentlyActivePackages));
        return root;
    }

    /**
     * One foreground period for a package and class name, with an end event label and two flags
     * that are stored exactly as given, independent of the clamped times.
     */
    static final class ForegroundInterval {
        final String packageName;
        final String className;
        final long resumedAtMs;
        final long endedAtMs;
        final String endEvent;
        final boolean startKnown;
        final boolean endKnown;

        ForegroundInterval(String packageName,
                String className,
                long resumedAtMs,
                long endedAtMs,
                String endEvent,
                boolean startKnown,
                boolean endKnown) {
            this.packageName = nullToEmpty(packageName);
            this.className = nullToEmpty(className);
            this.resumedAtMs = Math.max(0L, resumedAtMs);
            // Same clamping as the snapshot window: resumed -10 with ended 50 gives 0 and 50, and
            // an end earlier than the start collapses to a zero-length interval at the start time.
            this.endedAtMs = Math.max(this.resumedAtMs, endedAtMs);
            this.endEvent = nullToEmpty(endEvent);
            this.startKnown = startKnown;
            this.endKnown = endKnown;
        }

        JSONObject toJson() throws JSONException {
            JSONObject value = new JSONObject();
            value.put("packageName", packageName);
            value.put("className", className);
            value.put("resumedAtMs", resumedAtMs);
            value.put("endedAtMs", endedAtMs);
            value.put("endEvent", endEvent);
            value.put("startKnown", startKnown);
            value.put("endKnown", endKnown);
            return value;
        }
    }

    /**
     * Same shape and clamping as ForegroundInterval, but for a started and stopped pair with no
     * end event label.
     */
    static final class ServiceHint {
        final String packageName;
        final String className;
        final long startedAtMs;
        final long stoppedAtMs;
        final boolean startKnown;
        final boolean endKnown;

        ServiceHint(String packageName,
                String className,
                long startedAtMs,
                long stoppedAtMs,
                boolean startKnown,
                boolean endKnown) {
            this.packageName = nullToEmpty(packageName);
            this.className = nullToEmpty(className);
            this.startedAtMs = Math.max(0L, startedAtMs);
            // A stop earlier than the clamped start is raised to it, so started 300 with stopped
            // 100 gives 300 and 300.
            this.stoppedAtMs = Math.max(this.startedAtMs, stoppedAtMs);
            this.startKnown = startKnown;
            this.endKnown = endKnown;
        }

        JSONObject toJson() throws JSONException {
            JSONObject value = new JSONObject();
            value.put("packageName", packageName);
            value.put("className", className);
            value.put("startedAtMs", startedAtMs);
            value.put("stoppedAtMs", stoppedAtMs);
            value.put("startKnown", startKnown);
            value.put("endKnown", endKnown);
            return value;
        }
    }
}
