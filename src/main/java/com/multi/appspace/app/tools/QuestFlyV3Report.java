/*
 * Renders a pipe-separated result text as a labelled, multi-line report. buildReport takes the
 * success flag and status from the second and third slots of the first line, and merges key=value
 * pairs from all lines through parseFields. It then calls the section helpers in a fixed order,
 * each printing one line only when its gating key is non-empty. Whether the run counts as dry
 * selects the middle: a dry run shows a single dry scan result, while other runs show the virtual
 * scan, candidate, real move and post-move sections. The first line closes the report as a
 * truncated raw echo.
 */
package com.multi.appspace.app.tools;

import java.util.LinkedHashMap;
import java.util.Map;

final class QuestFlyV3Report {
    /**
     * Cap for the Raw echo; text beyond 620 characters is cut and "..." is added.
     */
    private static final int RAW_LIMIT = 620;
    /**
     * Cap for the long scan timeline and probe summary lines, which are cut to 360 characters plus
     * "...".
     */
    private static final int SUMMARY_LIMIT = 360;

    private QuestFlyV3Report() {
    }

    static String buildReport(String line) {
        return buildReport(line, false);
    }

    /**
     * dryPreview marks the report dry only when no mode field is present; an explicit mode other
     * than dryRun overrides it. Dryness also decides which middle sections print.
     */
    static String buildReport(String line, boolean dryPreview) {
        if (isEmpty(line)) {
            return "Quest Fly V3 · FAIL\nReason    empty result";
        }
        String first = firstLine(line);
        String[] parts = first.split("\\|", -1);
        // Only the exact text "1" in the second slot counts as success.
        boolean ok = parts.length > 1 && "1".equals(parts[1]);
        // The -1 split limit keeps empty trailing slots, so "x|1|" has an empty third slot and the
        // status reads "unknown".
        String status = parts.length > 2 && !isEmpty(parts[2]) ? parts[2] : "unknown";
        Map<String, String> fields = parseFields(line);
        boolean realDryMode = "dryRun".equalsIgnoreCase(fields.get("mode"))
                || "dryRun".equalsIgnoreCase(status);
        boolean dry = realDryMode || (isEmpty(fields.get("mode")) && dryPreview);
        StringBuilder out = new StringBuilder();
        out.append("Quest Fly V3");
        if (dry) out.append(" DRY");
        out.append(" · ").append(ok ? "OK" : "FAIL");
        // Any status other than "completed" is shown, even on success or in a dry run; e.g.
        // "x|1|dryRun" prints "Quest Fly V3 DRY · OK · dryRun".
        if (!"completed".equalsIgnoreCase(status)) {
            out.append(" · ").append(status);
        }
        appendOkBlock(out, "Acquire", fields, "acquire");
        appendTarget(out, fields);
        appendProbeLine(out, "Source floor", fields, "sourceFloor", fields.get("sourceFloorReady"));
        // The branches exclude each other: real-move fields are ignored in a dry report even when
        // present, and dryRunScan fields are ignored otherwise.
        if (dry) {
            appendProbeResult(out, "Dry scan", fields, "dryRunScan");
        } else {
            appendVirtualScan(out, fields);
            appendCandidate(out, fields);
            appendRealMove(out, fields);
            appendPostMove(out, fields);
        }
        appendOkBlock(out, "Manual fly", fields, "keep");
        appendOkBlock(out, "TP release", fields, "release");
        appendLine(out, "UI worker", fields.get("uiWorkerMs"));
        appendLine(out, "UI main", fields.get("uiMainMs"));
        appendLine(out, "IPC client", fields.get("clientMs"));
        appendLine(out, "IPC broker", fields.get("brokerMs"));
        appendLine(out, "Guest Java", fields.get("agentJavaMs"));
        appendLine(out, "V3 phases", fields.get("timingMs"));
        String message = fields.get("message");
        if (!isEmpty(message)) out.append("\nMessage   ").append(message);
        // Echoes only the first line; pairs from later lines appear in the sections but not here.
        out.append("\nRaw       ").append(truncate(first, RAW_LIMIT));
        return out.toString();
    }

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
     * Prints when either end is present and uses "-" for the missing one; the z offset is appended
     * only when set.
     */
    private static void appendTarget(StringBuilder out, Map<String, String> fields) {
        String source = fields.get("sourceLoc");
        String target = fields.get("target");
        if (isEmpty(source) && isEmpty(target)) return;
        out.append("\nTarget    ")
                .append(orDash(source))
                .append(" -> ")
                .append(orDash(target));
        if (!isEmpty(fields.get("zOffset"))) {
            out.append("  z+").append(fields.get("zOffset"));
        }
    }

    /**
     * Gated on the ProbeOk field, whose raw value prints as ok=. When readyOverride is non-empty
     * it adds READY (for "1") or WAIT/FAIL in front; the caller passes sourceFloorReady.
     */
    private static void appendProbeLine(StringBuilder out,
                                        String label,
                                        Map<String, String> fields,
                                        String prefix,
                                        String readyOverride) {
        String value = fields.get(prefix + "ProbeOk");
        if (isEmpty(value)) return;
        out.append('\n').append(padLabel(label));
        if (!isEmpty(readyOverride)) {
            out.append("1".equals(readyOverride) ? "READY" : "WAIT/FAIL").append("  ");
        }
        out.append("ok=").append(orDash(value))
                .append("  flags=").append(orDash(fields.get(prefix + "Flags")))
                .append("  effective=").append(orDash(fields.get(prefix + "EffectiveDist")))
                .append("  lineTrace=").append(orDash(fields.get(prefix + "FromLineTrace")));
    }

    /**
     * Gated on targetScanReady. The optional timeline goes on its own "Scan path" line, cut at
     * SUMMARY_LIMIT, and is printed only when the ready field exists.
     */
    private static void appendVirtualScan(StringBuilder out, Map<String, String> fields) {
        String ready = fields.get("targetScanReady");
        if (isEmpty(ready)) return;
        out.append('\n')
                .append(padLabel("Virtual scan"))
                .append("1".equals(ready) ? "READY" : "WAIT/FAIL")
                .append("  cycles=").append(orDash(fields.get("targetScanCycles")))
                .append("  probes=").append(orDash(fields.get("targetScanProbeCalls")))
                .append("  consecutive=").append(orDash(fields.get("targetScanConsecutive")))
                .append("  elapsed=").append(orDash(fields.get("targetScanElapsedMs")))
                .append("ms");
        String path = fields.get("targetScanTimeline");
        if (!isEmpty(path)) {
            out.append("\nScan path  ").append(truncate(path, SUMMARY_LIMIT));
        }
    }

    /**
     * Gated on candidateLocation, so the location itself never needs a dash fallback.
     */
    private static void appendCandidate(StringBuilder out, Map<String, String> fields) {
        String location = fields.get("candidateLocation");
        if (isEmpty(location)) return;
        out.append('\n')
                .append(padLabel("Candidate"))
                .append("offset=").append(orDash(fields.get("candidateOffset")))
                .append("  location=").append(location)
                .append("  flags=").append(orDash(fields.get("candidateFloorFlags")))
                .append("  effective=").append(orDash(fields.get("candidateFloorEffectiveDist")))
                .append("  floorKeyZ=").append(orDash(fields.get("candidateFloorKeyZ")));
    }

    /**
     * The realMoveAttempted value only decides whether the line appears; the value itself is not
     * printed.
     */
    private static void appendRealMove(StringBuilder out, Map<String, String> fields) {
        String attempted = fields.get("realMoveAttempted");
        if (isEmpty(attempted)) return;
        out.append('\n')
                .append(padLabel("Real move"))
                .append("verified=").append(orDash(fields.get("realMoveVerified")))
                .append("  call=").append(orDash(fields.get("realMoveCallOk")))
                .append("  identity=").append(orDash(fields.get("realMoveIdentityOk")))
                .append("  delta=").append(orDash(fields.get("realMoveLocationDelta")));
    }

    /**
     * "1" in postMoveReady prints READY; any other value prints WAIT/FAIL.
     */
    private static void appendPostMove(StringBuilder out, Map<String, String> fields) {
        String ready = fields.get("postMoveReady");
        if (isEmpty(ready)) return;
        out.append('\n')
                .append(padLabel("Post floor"))
                .append("1".equals(ready) ? "READY" : "WAIT/FAIL")
                .append("  attempts=").append(orDash(fields.get("postMoveAttempts")))
                .append("  consecutive=").append(orDash(fields.get("postMoveConsecutive")))
                .append("  flags=").append(orDash(fields.get("postMoveFloorFlags")))
                .append("  effective=").append(orDash(fields.get("postMoveFloorEffectiveDist")))
                .append("  elapsed=").append(orDash(fields.get("postMoveElapsedMs")))
                .append("ms");
    }

    /**
     * Used only for the dry branch; "1" prints OK. The Summary under the same prefix goes on a
     * separate "Probe set" line, cut at SUMMARY_LIMIT.
     */
    private static void appendProbeResult(StringBuilder out, String label, Map<String, String> fields, String prefix) {
        String ok = fields.get(prefix + "Ok");
        if (isEmpty(ok)) return;
        out.append('\n')
                .append(padLabel(label))
                .append("1".equals(ok) ? "OK" : "FAIL")
                .append("  candidate=").append(orDash(fields.get(prefix + "CandidateIndex")))
                .append("  offset=").append(orDash(fields.get(prefix + "CandidateOffset")))
                .append("  effective=").append(orDash(fields.get(prefix + "CandidateEffectiveDist")));
        String summary = fields.get(prefix + "Summary");
        if (!isEmpty(summary)) out.append("\nProbe set  ").append(truncate(summary, SUMMARY_LIMIT));
    }

    /**
     * Turns "a:12,b:3" into "a=12  b=3"; every colon and comma is replaced, including any inside a
     * value.
     */
    private static void appendLine(StringBuilder out, String label, String value) {
        if (isEmpty(value)) return;
        out.append('\n')
                .append(padLabel(label))
                .append(value.replace(':', '=').replace(",", "  "));
    }

    /**
     * Scans every LF- or CRLF-separated line. The first occurrence of a key wins and later repeats
     * are dropped; empty values are stored, but isEmpty reads them as absent.
     */
    private static Map<String, String> parseFields(String line) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String rawLine : line.split("\\r?\\n")) {
            for (String part : rawLine.split("\\|", -1)) {
                int eq = part.indexOf('=');
                // Skips slots without '=' and slots starting with '=', which would give an empty
                // key. The key stops at the first '=', so "a=b=c" stores "b=c" under "a".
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
     * Splits at the first '\n' only, so CRLF input leaves a trailing '\r' on the returned line.
     */
    private static String firstLine(String value) {
        int idx = value.indexOf('\n');
        return idx >= 0 ? value.substring(0, idx) : value;
    }

    private static String truncate(String value, int limit) {
        return value.length() > limit ? value.substring(0, limit) + "..." : value;
    }

    /**
     * Pads labels to 13 columns so that values align; longer labels are kept whole and never
     * truncated.
     */
    private static String padLabel(String label) {
        StringBuilder out = new StringBuilder(label);
        while (out.length() < 13) out.append(' ');
        return out.toString();
    }
}
