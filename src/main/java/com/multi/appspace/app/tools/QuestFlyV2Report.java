/*
 * Turns a pipe-separated result text into a labelled, multi-line report. buildReport reads the
 * success flag and status from the second and third pipe slots of the first line. parseFields
 * merges key=value pairs from every line into one map. Each append helper then looks up its keys,
 * mostly a shared prefix plus a fixed suffix, and adds a line only when its gating key has a
 * non-empty value, so absent sections vanish instead of printing dashes. The first line closes the
 * report as a truncated raw echo.
 */
package com.multi.appspace.app.tools;

import java.util.LinkedHashMap;
import java.util.Map;

final class QuestFlyV2Report {
    /**
     * Cap for the Raw echo; longer text is cut here and gets "..." appended, so at most 523
     * characters are shown.
     */
    private static final int RAW_LIMIT = 520;

    private QuestFlyV2Report() {
    }

    static String buildReport(String line) {
        return buildReport(line, false);
    }

    /**
     * dryScan marks the report dry only when the input has no mode field; an explicit mode other
     * than dryRun overrides it.
     */
    static String buildReport(String line, boolean dryScan) {
        if (isEmpty(line)) {
            return "Quest Fly V2 · FAIL\nReason    empty result";
        }
        String first = firstLine(line);
        // The -1 limit keeps trailing empty slots, so "x|1|" yields an empty third slot and the
        // status falls back to "unknown".
        String[] parts = first.split("\\|", -1);
        // Only the exact text "1" counts as success; "true", " 1" or a missing slot all report
        // FAIL.
        boolean ok = parts.length > 1 && "1".equals(parts[1]);
        String status = parts.length > 2 && !isEmpty(parts[2]) ? parts[2] : "unknown";
        Map<String, String> fields = parseFields(line);
        boolean realDryMode = "dryRun".equalsIgnoreCase(fields.get("mode"))
                || "dryRun".equalsIgnoreCase(status);
        boolean dry = realDryMode || (isEmpty(fields.get("mode")) && dryScan);
        StringBuilder out = new StringBuilder();
        out.append("Quest Fly V2");
        if (dry) out.append(" DRY");
        out.append(" · ").append(ok ? "OK" : "FAIL");
        // The status is shown on every failure, and on success only when the run is not dry and
        // the status is not "completed"; e.g. "x|1|dryRun" prints just "Quest Fly V2 DRY · OK".
        if (!ok || (!dry && !"completed".equalsIgnoreCase(status))) {
            out.append(" · ").append(status);
        }
        appendOkBlock(out, "Acquire", fields, "acquire");
        String source = fields.get("sourceLoc");
        String target = fields.get("target");
        if (!isEmpty(source) || !isEmpty(target)) {
            out.append("\nTarget    ")
                    .append(orDash(source))
                    .append(" -> ")
                    .append(orDash(target));
            if (!isEmpty(fields.get("zOffset"))) {
                out.append("  z+").append(fields.get("zOffset"));
            }
        }
        appendReadyBlock(out, "Source floor", fields, "sourceFloor");
        appendDispatchBlock(out, "Source floor GT", fields, "sourceFloorCallGameThread");
        // Under a manual target floor policy the wait timings replace the target floor ready
        // block, so targetFloor ready fields are not shown at all.
        boolean manual = "manual".equalsIgnoreCase(fields.get("targetFloorPolicy"));
        if (manual) {
            out.append("\nProtected wait ")
                    .append(orDash(fields.get("targetWaitMs")))
                    .append("ms / ")
                    .append(orDash(fields.get("targetWaitTimeoutMs")))
                    .append("ms  floor=manual");
        } else {
            appendReadyBlock(out, "Target floor", fields, "targetFloor");
        }
        appendFloorCompare(out, fields);
        appendDispatchBlock(out, "Floor GT", fields, "targetFloorCallGameThread");
        appendOkBlock(out, "Manual fly", fields, "keep");
        appendOkBlock(out, "TP release", fields, "release");
        appendLine(out, "UI worker", fields.get("uiWorkerMs"));
        appendLine(out, "UI main", fields.get("uiMainMs"));
        appendLine(out, "IPC client", fields.get("clientMs"));
        appendLine(out, "IPC broker", fields.get("brokerMs"));
        appendLine(out, "Guest Java", fields.get("agentJavaMs"));
        appendLine(out, "V2 phases", fields.get("timingMs"));
        appendLine(out, "TP call", fields.get("tpDetailMs"));
        appendDispatchBlock(out, "Resolver GT", fields, "resolverGameThread");
        appendDispatchBlock(out, "Fly stop GT", fields, "acquireStopGameThread");
        appendDispatchBlock(out, "Fly mode GT", fields, "acquireModeGameThread");
        appendDispatchBlock(out, "Teleport GT", fields, "gameThread");
        String message = fields.get("message");
        if (!isEmpty(message)) out.append("\nMessage   ").append(message);
        // Echoes only the first line, so pairs given on later lines appear in the sections but not
        // here.
        out.append("\nRaw       ").append(truncate(first, RAW_LIMIT));
        return out.toString();
    }

    /**
     * Any value other than "1", such as "0" or "false", prints FAIL; reason, owners and active are
     * optional and print as "-".
     */
    private static void appendOkBlock(StringBuilder out, String label, Map<String, String> fields, String prefix) {
        String value = fields.get(prefix + "Ok");
        if (isEmpty(value)) return;
        out.append('\n')
                .append(padLabel(label))
                .append("1".equals(value) ? "OK" : "FAIL")
                .append("  reason=").append(orDash(fields.get(prefix + "Reason")))
                .append("  owners=").append(orDash(fields.get(prefix + "OwnerNames")))
                .append("  active=").append(orDash(fields.get(prefix + "Active")));
    }

    /**
     * Prints nothing unless the Ready field is present; "1" prints READY and anything else
     * WAIT/FAIL, followed by the probe details under the same prefix.
     */
    private static void appendReadyBlock(StringBuilder out, String label, Map<String, String> fields, String prefix) {
        String ready = fields.get(prefix + "Ready");
        if (isEmpty(ready)) return;
        out.append('\n')
                .append(padLabel(label))
                .append("1".equals(ready) ? "READY" : "WAIT/FAIL")
                .append("  attempts=").append(orDash(fields.get(prefix + "Attempts")))
                .append("  consecutive=").append(orDash(fields.get(prefix + "Consecutive")))
                .append("  flags=").append(orDash(fields.get(prefix + "Flags")))
                .append("  byFlags=").append(orDash(fields.get(prefix + "ReadyByFlags")))
                .append("  byDistance=").append(orDash(fields.get(prefix + "ReadyByDistance")))
                .append("  mode=").append(orDash(fields.get(prefix + "ProbeMode")))
                .append("  restored=").append(orDash(fields.get(prefix + "ModeRestored")))
                .append("  dist=").append(orDash(fields.get(prefix + "FloorDist")))
                .append("  line=").append(orDash(fields.get(prefix + "LineDist")))
                .append("  elapsed=").append(orDash(fields.get(prefix + "ElapsedMs")))
                .append("ms");
    }

    /**
     * Puts the source floor distance beside the first and last target readings so that they can be
     * compared; any one of the three distances is enough to print the line.
     */
    private static void appendFloorCompare(StringBuilder out, Map<String, String> fields) {
        String source = fields.get("sourceFloorFloorDist");
        String firstTarget = fields.get("targetFloorFirstFloorDist");
        String target = fields.get("targetFloorFloorDist");
        if (isEmpty(source) && isEmpty(firstTarget) && isEmpty(target)) return;
        out.append('\n')
                .append(padLabel("Floor compare"))
                .append("source=").append(orDash(source))
                .append("(flags=").append(orDash(fields.get("sourceFloorFlags"))).append(')')
                .append(" -> first=").append(orDash(firstTarget))
                .append("(flags=").append(orDash(fields.get("targetFloorFirstFlags"))).append(')')
                .append(" -> last=").append(orDash(target))
                .append("(flags=").append(orDash(fields.get("targetFloorFlags"))).append(')');
    }

    /**
     * Gated on the Dispatch field; "1" prints QUEUED. "ms" is appended to the queue and execute
     * times even when they print as "-".
     */
    private static void appendDispatchBlock(StringBuilder out, String label, Map<String, String> fields, String prefix) {
        String dispatch = fields.get(prefix + "Dispatch");
        if (isEmpty(dispatch)) return;
        out.append('\n')
                .append(padLabel(label))
                .append("1".equals(dispatch) ? "QUEUED" : "NOT QUEUED")
                .append("  started=").append(orDash(fields.get(prefix + "Started")))
                .append("  timeout=").append(orDash(fields.get(prefix + "TimedOut")))
                .append("  tid=").append(orDash(fields.get(prefix + "Tid")))
                .append("  thread=").append(orDash(fields.get(prefix + "Name")))
                .append("  queue=").append(orDash(fields.get(prefix + "QueueMs"))).append("ms")
                .append("  exec=").append(orDash(fields.get(prefix + "ExecuteMs"))).append("ms");
    }

    /**
     * Rewrites a compact list for reading: "a:12,b:3" becomes "a=12  b=3". Every colon and comma
     * is replaced, including any inside a value.
     */
    private static void appendLine(StringBuilder out, String label, String value) {
        if (isEmpty(value)) return;
        out.append('\n')
                .append(padLabel(label))
                .append(value.replace(':', '=').replace(",", "  "));
    }

    /**
     * Splits on LF or CRLF, then on pipes. The first occurrence of a key wins and later repeats
     * are dropped; an empty value is stored, but isEmpty then treats it as absent.
     */
    private static Map<String, String> parseFields(String line) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String rawLine : line.split("\\r?\\n")) {
            for (String part : rawLine.split("\\|", -1)) {
                int eq = part.indexOf('=');
                // Skips slots with no '=' (such as the bare "1" flag) and slots starting with '=',
                // which would give an empty key; "a=b=c" stores "b=c" under "a".
                if (eq <= 0) continue;
                String key = part.substring(0, eq);
                if (!out.containsKey(key)) out.put(key, part.substring(eq + 1));
            }
        }
        return out;
    }

    private static String orDash(String value) {
        return isEmpty(value) ? "-" : value;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * Only '\n' ends the line, so CRLF input leaves a trailing '\r' on the result.
     */
    private static String firstLine(String value) {
        int idx = value.indexOf('\n');
        return idx >= 0 ? value.substring(0, idx) : value;
    }

    private static String truncate(String value, int limit) {
        return value.length() > limit ? value.substring(0, limit) + "..." : value;
    }

    /**
     * Pads to 13 columns so that values line up; longer labels such as "Source floor GT" are kept
     * whole and push their value right.
     */
    private static String padLabel(String label) {
        StringBuilder out = new StringBuilder(label);
        while (out.length() < 13) out.append(' ');
        return out.toString();
    }
}
