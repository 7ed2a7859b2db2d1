/*
 * Reads Android usage events for a window around an event time, or for the last fifteen minutes,
 * and turns them into a DiagnosticSnapshot through UsageWindowBuilder. queryUsage checks usage
 * access, then whether the user is unlocked and the usage service exists, and only then queries;
 * each refusal still yields a snapshot carrying a result code. Snapshots are written through
 * UsageContextStore, except when access is not granted, which returns a not-attempted write.
 */
package com.multi.appspace.app.product;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.UserManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class UsageSnapshotLoader {
    /**
     * The window spans 15 minutes before the anchor and up to 2 minutes after it.
     */
    static final long LOOKBACK_MS = 15L * 60L * 1000L;
    static final long SLACK_MS = 2L * 60L * 1000L;

    /**
     * Caps raw events read, supported or not, bounding the loop however few events are kept.
     */
    private static final int MAX_SOURCE_EVENTS = 8192;

    private UsageSnapshotLoader() {
    }

    static QueryResult queryUsage(Context context, long eventAtMs, boolean boundedQuery) {
        // Falls back to the given context when no application context is available.
        Context appContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
        long generatedAtMs = System.currentTimeMillis();
        QueryWindow window = computeWindow(eventAtMs, boundedQuery, generatedAtMs);

        UsageAccessChecker.UsageAccessResult access = UsageAccessChecker.queryUsageAccess(appContext);
        // Refused access is answered before any system service is used and is not persisted;
        // buildWindow adds its own tag for the result code, and its set drops the repeat when both
        // name CAPABILITY_UNAVAILABLE.
        if (access.state != UsageAccessChecker.UsageAccessState.GRANTED) {
            List<String> anomalies = new ArrayList<>();
            if (access.state == UsageAccessChecker.UsageAccessState.REVOKED) {
                anomalies.add("PERMISSION_REVOKED");
            } else if (access.state == UsageAccessChecker.UsageAccessState.UNAVAILABLE) {
                anomalies.add("CAPABILITY_UNAVAILABLE");
            }
            DiagnosticSnapshot failure = UsageWindowBuilder.buildWindow(
                    generatedAtMs,
                    window.queryTime,
                    window.startTime,
                    window.endTime,
                    window.bounded,
                    access.state.describe(),
                    access.state == UsageAccessChecker.UsageAccessState.UNAVAILABLE ? UsageWindowBuilder.RESULT_SERVICE_UNAVAILABLE : UsageWindowBuilder.RESULT_NOT_AUTHORIZED,
                    0,
                    Collections.emptyList(),
                    anomalies
            );
            return new QueryResult(failure, UsageContextStore.WriteResult.notAttempted());
        }

        UserManager userManager = (UserManager) appContext.getSystemService(Context.USER_SERVICE);
        // A missing UserManager is treated as unlocked.
        if (userManager != null && !userManager.isUserUnlocked()) {
            DiagnosticSnapshot blocked = UsageWindowBuilder.buildWindow(
                    generatedAtMs,
                    window.queryTime,
                    window.startTime,
                    window.endTime,
                    window.bounded,
                    access.state.describe(),
                    UsageWindowBuilder.RESULT_USER_LOCKED,
                    0,
                    Collections.emptyList(),
                    Collections.emptyList()
            );
            return buildResult(appContext, blocked);
        }

        UsageStatsManager usageStatsManager = (UsageStatsManager) appContext.getSystemService(Context.USAGE_STATS_SERVICE);
        if (usageStatsManager == null) {
            DiagnosticSnapshot unavailable = UsageWindowBuilder.buildWindow(
                    generatedAtMs,
                    window.queryTime,
                    window.startTime,
                    window.endTime,
                    window.bounded,
                    access.state.describe(),
                    UsageWindowBuilder.RESULT_SERVICE_UNAVAILABLE,
                    0,
                    Collections.emptyList(),
                    Collections.emptyList()
            );
            return buildResult(appContext, unavailable);
        }

        List<LaunchEvent> launchEvents = new ArrayList<>();
        List<String> anomalies = new ArrayList<>();
        int sourceEventCount = 0;
        // Starts as EMPTY, so a null cursor keeps that result with no events.
        String queryResult = UsageWindowBuilder.RESULT_EMPTY;

        try {
            // The query end is exclusive, so widen it by one to include the window end.
            long queryEnd = window.endTime;
            // The guard keeps a Long.MAX_VALUE end from wrapping negative.
            if (queryEnd < Long.MAX_VALUE) {
                queryEnd += 1L;
            }
            UsageEvents eventCursor = usageStatsManager.queryEvents(
                    window.startTime,
                    queryEnd
            );
            if (eventCursor != null) {
                UsageEvents.Event usageEvent = new UsageEvents.Event();
                // One Event object is reused for every read.
                while (eventCursor.hasNextEvent() && eventCursor.getNextEvent(usageEvent)) {
                    sourceEventCount++;
                    if (UsageWindowBuilder.isSupportedEvent(usageEvent.getEventType())) {
                        launchEvents.add(new LaunchEvent(
                                usageEvent.getEventType(),
                                usageEvent.getTimeStamp(),
                                usageEvent.getPackageName(),
                                usageEvent.getClassName()
                        ));
                        // Stops at MAX_EVENTS + 1 kept events, so the list carries one more than
                        // buildWindow keeps and its overflow stays visible there.
                        if (launchEvents.size() > UsageWindowBuilder.MAX_EVENTS) {
                            anomalies.add("EVENT_LIMIT_REACHED");
                            break;
                        }
                    }
                    // Checked after the event is handled, so the 8192nd event is still kept.
                    if (sourceEventCount >= MAX_SOURCE_EVENTS) {
                        anomalies.add("SOURCE_SCAN_LIMIT_REACHED");
                        break;
                    }
                }
                queryResult = launchEvents.isEmpty() ? UsageWindowBuilder.RESULT_EMPTY : UsageWindowBuilder.RESULT_OK;
            }
        } catch (SecurityException permissionFailure) {
            // Events read before a failure are still passed to the snapshot; a SecurityException
            // also reports access as REVOKED, keeping the original code.
            anomalies.add("PERMISSION_REVOKED_DURING_QUERY");
            access = new UsageAccessChecker.UsageAccessResult(UsageAccessChecker.UsageAccessState.REVOKED, access.code);
            queryResult = UsageWindowBuilder.RESULT_NOT_AUTHORIZED;
        } catch (Throwable failure) {
            anomalies.add("QUERY_FAILED");
            queryResult = UsageWindowBuilder.RESULT_QUERY_FAILED;
        }

        DiagnosticSnapshot snapshot = UsageWindowBuilder.buildWindow(
                generatedAtMs,
                window.queryTime,
                window.startTime,
                window.endTime,
                window.bounded,
                access.state.describe(),
                queryResult,
                sourceEventCount,
                launchEvents,
                anomalies
        );
        return buildResult(appContext, snapshot);
    }

    /**
     * Writes the snapshot under the files directory and returns it with the write outcome.
     */
    private static QueryResult buildResult(Context context, DiagnosticSnapshot snapshot) {
        UsageContextStore store = new UsageContextStore(context.getFilesDir());
        UsageContextStore.WriteResult writeResult = store.store(snapshot);
        return new QueryResult(snapshot, writeResult);
    }

    /**
     * Bounded with a positive event time: the anchor is the event time capped at now, the start is
     * 15 minutes earlier floored at 0, and the end is 2 minutes later capped at now. E.g. now
     * 10,000,000 and event 9,000,000 give 8,100,000 to 9,120,000, while event 9,950,000 ends at
     * 10,000,000. Otherwise the window is the 15 minutes ending now, anchored at now.
     */
    static QueryWindow computeWindow(long eventTimestampMs, boolean bounded, long queryNowMs) {
        long now = Math.max(0L, queryNowMs);
        if (bounded && eventTimestampMs > 0L) {
            long anchor = Math.min(eventTimestampMs, now);
            long start = Math.max(0L, anchor - LOOKBACK_MS);
            long end = Math.min(now, addClamped(anchor, SLACK_MS));
            return new QueryWindow(start, Math.max(start, end), anchor, true);
        }

        long start = Math.max(0L, now - LOOKBACK_MS);
        return new QueryWindow(start, now, now, false);
    }

    /**
     * Saturates at Long.MAX_VALUE instead of overflowing, for a non-negative delta.
     */
    private static long addClamped(long value, long delta) {
        if (value > Long.MAX_VALUE - delta) {
            return Long.MAX_VALUE;
        }
        return value + delta;
    }

    /**
     * queryTime is the anchor for bounded windows and now otherwise.
     */
    static final class QueryWindow {
        final long startTime;
        final long endTime;
        final long queryTime;
        final boolean bounded;

        QueryWindow(long startTime, long endTime, long queryTime, boolean bounded) {
            this.startTime = startTime;
            this.endTime = endTime;
            this.queryTime = queryTime;
            this.bounded = bounded;
        }
    }

    /**
     * status is the store's write result, or notAttempted when usage access was refused.
     */
    static final class QueryResult {
        final DiagnosticSnapshot summary;
        final UsageContextStore.WriteResult status;

        QueryResult(DiagnosticSnapshot summary, UsageContextStore.WriteResult status) {
            this.summary = summary;
            this.status = status;
        }
    }
}
