/*
 * Renders a usage snapshot and its local archive status as plain text, one key=value or list line
 * per row, each ending in a newline. The header fields come first, then fixed notes, then four
 * lists: foreground intervals, foreground service hints, recently active packages and accepted
 * events. Each list is capped at its own limit and followed by a note on how many entries were
 * left out. Every package and class name goes through one PackageNameRedactor. That redactor is
 * built from the inverse of maskForSharing and the app's own package. Timestamps go through
 * formatTimestamp, so missing times print as "unknown".
 */
package com.multi.appspace.app.product;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class ExitSummaryFormatter {
    private ExitSummaryFormatter() {
    }

    /**
     * Per-list display caps; retained entries beyond these are only counted, through
     * appendOverflowNote, and are not printed.
     */
    private static final int MAX_ACCEPTED_EVENTS = 64;
    private static final int MAX_FOREGROUND_SPANS = 48;
    private static final int MAX_SERVICE_HINTS = 48;
    private static final int MAX_RECENT_PACKAGES = 32;

    static String formatUsageTrail(UsageSnapshotLoader.QueryResult exitSummary, boolean maskForSharing,
                                   String appContextPackage) {
        // Status fields come from exitSummary.summary, while the archive line reads
        // exitSummary.status, so both parts of the query result are needed.
        DiagnosticSnapshot snapshot = exitSummary.summary;
        PackageNameRedactor packageRedactor =
                new PackageNameRedactor(!maskForSharing, appContextPackage);
        // 16K chars is only an initial capacity hint; the builder grows if the report is longer.
        StringBuilder builder = new StringBuilder(16 * 1024);
        appendLine(builder, "===== \u524d\u53f0/\u6d3b\u52a8\u5e94\u7528\u8f68\u8ff9\uff08Usage Access \u53ef\u9009\uff09 =====");
        appendField(builder, "permissionState", snapshot.permissionState);
        appendField(builder, "queryStatus", snapshot.queryStatus);
        // Each bound formats on its own, so a window with an unset start prints as "unknown ..
        // <end>".
        appendField(builder, "window", formatTimestamp(snapshot.windowStartMs)
                + " .. " + formatTimestamp(snapshot.windowEndMs));
        appendField(builder, "incidentAnchored", String.valueOf(snapshot.incidentAnchored));
        appendField(builder, "stateIncomplete", String.valueOf(snapshot.stateIncomplete));
        appendField(builder, "incompleteReasons", snapshot.incompleteReasons.toString());
        appendField(builder, "events", "scanned=" + snapshot.scannedEventCount
                + " acceptedObserved=" + snapshot.acceptedEventCount
                + " retained=" + snapshot.events.size()
                + " dropped=" + snapshot.droppedEventCount);
        // The state is always printed, and the record and byte counts are added only when the
        // archive was written, e.g. "X records=3 bytes=2048".
        appendField(
                builder,
                "localArchive",
                exitSummary.status.state + (exitSummary.status.written ? " records="
        + exitSummary.status.retainedCount + " bytes=" + exitSummary.status.retainedBytes : ""));
        appendLine(builder,
                "\u8bf4\u660e: \u8fd9\u91cc\u53ea\u662f\u7cfb\u7edf UsageStats \u5728\u6709\u9650\u65f6\u95f4\u7a97\u5185\u4fdd\u7559\u7684\u524d\u53f0/\u6d3b\u52a8\u4e8b\u4ef6\uff0c\u4e0d\u662f\u5b9e\u65f6\u8fdb\u7a0b\u5217\u8868\uff0c\u4e5f\u4e0d\u80fd\u8bc1\u660e\u67d0\u4e2a App \u5bfc\u81f4\u5d29\u6e83\u3002");
        // One of two fixed notes is chosen by maskForSharing, so the note always matches how the
        // redactor was set up above.
        appendLine(builder, maskForSharing
                ? "\u8bf4\u660e: \u6807\u51c6\u5206\u4eab\u5df2\u533f\u540d\u5316\u7b2c\u4e09\u65b9 package\uff0c\u5e76\u79fb\u9664\u5168\u90e8 className\uff1bFirebase \u4e0d\u63a5\u6536\u8fd9\u4e9b package/class \u5217\u8868\u3002"
                : "\u8bf4\u660e: \u6b64\u5c4f\u5e55\u4e0e\u672c\u5730 archive \u4fdd\u7559\u771f\u5b9e package/class\uff1b\u590d\u5236\u6216\u5206\u4eab\u64cd\u4f5c\u4f7f\u7528\u72ec\u7acb\u7684\u533f\u540d\u6295\u5f71\u3002");
        appendLine(builder, "foregroundTimeline:");
        if (snapshot.foregroundTimeline.isEmpty()) {
            appendLine(builder, "  (none)");
        } else {
            // With 60 intervals, limit is 48, rows [1]..[48] print and the overflow note reports
            // 12 more.
            int limit = Math.min(snapshot.foregroundTimeline.size(), MAX_FOREGROUND_SPANS);
            for (int index = 0; index < limit; index++) {
                DiagnosticSnapshot.ForegroundInterval interval = snapshot.foregroundTimeline.get(index);
                // Row numbers are one-based (index + 1), while list access stays zero-based.
                appendLine(builder, "  [" + (index + 1) + "] "
                        + formatTimestamp(interval.resumedAtMs) + " .. "
                        + formatTimestamp(interval.endedAtMs)
                        + " package=" + packageRedactor.maskPackageName(interval.packageName)
                        + packageRedactor.describeClass(interval.className)
                        + " startKnown=" + interval.startKnown
                        + " endKnown=" + interval.endKnown
                        + " endEvent=" + interval.endEvent);
            }
            appendOverflowNote(builder, snapshot.foregroundTimeline.size(), limit);
        }

        appendLine(builder, "foregroundServiceHints:");
        if (snapshot.foregroundServiceHints.isEmpty()) {
            appendLine(builder, "  (none)");
        } else {
            int limit = Math.min(snapshot.foregroundServiceHints.size(), MAX_SERVICE_HINTS);
            for (int index = 0; index < limit; index++) {
                DiagnosticSnapshot.ServiceHint hint = snapshot.foregroundServiceHints.get(index);
                appendLine(builder, "  [" + (index + 1) + "] "
                        + formatTimestamp(hint.startedAtMs) + " .. "
                        + formatTimestamp(hint.stoppedAtMs)
                        + " package=" + packageRedactor.maskPackageName(hint.packageName)
                        + packageRedactor.describeClass(hint.className)
                        + " startKnown=" + hint.startKnown
                        + " endKnown=" + hint.endKnown);
            }
            appendOverflowNote(builder, snapshot.foregroundServiceHints.size(), limit);
        }

        appendLine(builder, "recentlyActivePackages:");
        if (snapshot.recentlyActivePackages.isEmpty()) {
            appendLine(builder, "  (none)");
        } else {
            int limit = Math.min(snapshot.recentlyActivePackages.size(), MAX_RECENT_PACKAGES);
            for (int index = 0; index < limit; index++) {
                appendLine(builder, "  [" + (index + 1) + "] "
                        + packageRedactor.maskPackageName(snapshot.recentlyActivePackages.get(index)));
            }
            appendOverflowNote(builder, snapshot.recentlyActivePackages.size(), limit);
        }

        appendLine(builder, "acceptedEventTimeline:");
        if (snapshot.events.isEmpty()) {
            appendLine(builder, "  (none)");
        } else {
            int limit = Math.min(snapshot.events.size(), MAX_ACCEPTED_EVENTS);
            for (int index = 0; index < limit; index++) {
                LaunchEvent event = snapshot.events.get(index);
                // An event with an empty package name gets no "package=" label at all, instead of
                // a masked empty value.
                String packageLabel = event.packageName.isEmpty()
                        ? ""
                        : " package=" + packageRedactor.maskPackageName(event.packageName);
                appendLine(builder, "  [" + (index + 1) + "] "
                        + formatTimestamp(event.timestampMs) + " "
                        + UsageWindowBuilder.eventName(event.eventType)
                        + packageLabel
                        + packageRedactor.describeClass(event.className));
            }
            appendOverflowNote(builder, snapshot.events.size(), limit);
        }
        appendLine(builder, "");
        return builder.toString();
    }

    /**
     * Writes a line only when entries were cut, e.g. total 70 and shown 64 give "  ... 6 more
     * retained locally"; when shown equals total nothing is added.
     */
    private static void appendOverflowNote(StringBuilder builder, int total, int shown) {
        if (total > shown) {
            appendLine(builder, "  ... " + (total - shown) + " more retained locally");
        }
    }

    /**
     * String concatenation turns a null value into the text "null", so appendLine's null handling
     * never applies to fields.
     */
    private static void appendField(StringBuilder builder, String key, String value) {
        appendLine(builder, key + "=" + value);
    }

    /**
     * A null line becomes an empty line rather than the word "null"; every line, even an empty
     * one, ends with '\n'.
     */
    private static void appendLine(StringBuilder builder, String line) {
        builder.append(line == null ? "" : line);
        builder.append('\n');
    }

    /**
     * Zero or negative times mean "not known" and print as "unknown". A new SimpleDateFormat is
     * made on each call because instances are not thread-shared. The device's default time zone is
     * used, and Z appends the numeric offset; Locale.US keeps digits and separators ASCII.
     */
    private static String formatTimestamp(long timestampMs) {
        if (timestampMs <= 0L) {
            return "unknown";
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US).format(new Date(timestampMs));
    }

}
