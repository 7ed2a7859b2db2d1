/*
 * Turns multi-line result text into short display strings: a detail view with the raw text, a
 * compact view, a one-line summary and status summaries. The public builders split the input into
 * trimmed non-empty lines, then pick and truncate lines. sanitize strips key=value noise fields
 * and hex literals from any line it shows, and buildResultLine turns a pipe-delimited result line
 * into OK or FAIL with an optional reason. All members are static and share no mutable state.
 */
package com.multi.appspace.app.tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

final class ResultText {

    /**
     * Maximum lengths include the trailing ellipsis added by truncate.
     */
    private static final int LINE_LIMIT = 150;
    private static final int REASON_LIMIT = 180;
    /**
     * Maximum number of key lines added after the first line in buildMessage.
     */
    private static final int MAX_LINES = 2;
    private static final Pattern HEX_ADDRESS_PATTERN = Pattern.compile("(?i)0x[0-9a-f]+");
    /**
     * Matches a whole name=value token at the start of the text or after whitespace, including the
     * leading whitespace, so sanitize can remove it.
     */
    private static final Pattern NOISE_FIELD_PATTERN = Pattern.compile(
            "(?i)(^|\\s+)(?:addr(?:ess)?|rva|slot|pawn|world|controller|movement|hud|playerstate|flagaddr|function|pid|tid|index)\\s*=\\s*\\S+");

    private ResultText() {
    }

    /**
     * The raw section is added only when it differs from the trimmed message, so identical text is
     * not shown twice.
     */
    static String buildDetailText(
            String category, String title, String message, String rawMessage, boolean error) {
        StringBuilder sb = new StringBuilder();
        sb.append('[').append(orDash(category)).append("] ").append(orDash(title));
        if (error) {
            sb.append(" · ERROR");
        }

        String normalizedMessage = trim(message);
        if (!isBlank(normalizedMessage)) {
            sb.append('\n').append(normalizedMessage);
        }

        String normalizedRaw = trim(rawMessage);
        if (!isBlank(normalizedRaw) && !normalizedRaw.equals(nullToEmpty(message).trim())) {
            sb.append("\n\nRAW\n").append(normalizedRaw);
        }

        return sb.toString();
    }

    /**
     * message is passed as the text to split into lines, and rawMessage as the result line that
     * buildMessage parses.
     */
    static String buildCompactText(
            String category, String title, String message, String rawMessage, boolean error) {
        StringBuilder sb = new StringBuilder();
        sb.append('[').append(orDash(category)).append("] ").append(orDash(title));
        if (error) {
            sb.append(" · ERROR");
        }

        String compactMessage = buildMessage(message, rawMessage, error);
        if (!isBlank(compactMessage)) {
            sb.append('\n').append(compactMessage);
        }
        return sb.toString();
    }

    /**
     * The first non-empty line is sanitized and truncated. If nothing is left, the text falls back
     * to a FAIL marker on error, or a dash otherwise.
     */
    static String summarizeFirstLine(String rawMessage, boolean error) {
        List<String> lines = splitLines(rawMessage);
        if (lines.isEmpty()) {
            return error ? "Result · FAIL" : "—";
        }
        String safeLine = sanitize(lines.get(0));
        String firstLine = truncate(safeLine, LINE_LIMIT);
        return isBlank(firstLine) ? (error ? "Result · FAIL" : "—") : firstLine;
    }

    /**
     * Unlike summarizeFirstLine, the first line here is truncated but not sanitized. For example,
     * lines "Done", "World A OK 12" and "Controller BAD" give "Done\nWorld A OK · Controller BAD".
     */
    static String buildSummary(String rawMessage) {
        List<String> lines = splitLines(rawMessage);
        if (lines.isEmpty()) {
            return "—";
        }

        String firstLine = truncate(lines.get(0), LINE_LIMIT);
        List<String> statusLines = new ArrayList<>();
        collectStatus(statusLines, lines, "World A");
        collectStatus(statusLines, lines, "World B");
        collectStatus(statusLines, lines, "Controller");

        if (!statusLines.isEmpty()) {
            StringBuilder sb = new StringBuilder(firstLine);
            sb.append('\n');
            for (int idx = 0; idx < statusLines.size(); idx++) {
                if (idx > 0) {
                    sb.append(" · ");
                }
                sb.append(statusLines.get(idx));
            }
            return sb.toString();
        }

        // When no status lines are found, the second line is used instead, if there is one.
        if (lines.size() > 1) {
            return firstLine + "\n" + truncate(lines.get(1), LINE_LIMIT);
        }
        return firstLine;
    }

    /**
     * A first line that is just "Result" or "Result:" is replaced by the parsed resultLine.
     * Otherwise it is sanitized and used, and resultLine is only a fallback when there are no
     * lines at all. Up to MAX_LINES key lines from later lines follow; a key line that equals the
     * text built so far is skipped.
     */
    static String buildMessage(String rawMessage, String resultLine, boolean error) {
        List<String> lines = splitLines(rawMessage);
        String firstLine = lines.isEmpty() ? "" : lines.get(0);
        StringBuilder sb = new StringBuilder();
        if ("Result:".equalsIgnoreCase(firstLine) || "Result".equalsIgnoreCase(firstLine)) {
            sb.append(buildResultLine(resultLine, error));
        } else if (!isBlank(firstLine)) {
            sb.append(truncate(sanitize(firstLine), REASON_LIMIT));
        } else if (!isBlank(resultLine)) {
            sb.append(buildResultLine(resultLine, error));
        }

        int appended = 0;
        for (int idx = 1; idx < lines.size() && appended < MAX_LINES; idx++) {
            String line = lines.get(idx);
            if (!isKeyLine(line)) {
                continue;
            }
            String safe = truncate(sanitize(line), REASON_LIMIT);
            if (isBlank(safe) || safe.equals(sb.toString())) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(safe);
            appended++;
        }

        String compact = sb.toString().trim();
        // Empty output still yields a status word so that the caller always has something to show.
        return isBlank(compact) ? (error ? "Result · FAIL" : "Result · OK") : compact;
    }

    static String buildMessageFromRaw(String rawMessage, boolean error) {
        return buildMessage(rawMessage, null, error);
    }

    /**
     * Only the first line of resultLine is parsed, split on '|' with empty fields kept. A second
     * field of "1" or "0" decides the outcome; otherwise the error flag does. For example,
     * "x|0|timeout" gives "Result · FAIL · timeout", while "x|1|timeout" gives "Result · OK",
     * because a reason is only shown on failure.
     */
    private static String buildResultLine(String resultLine, boolean error) {
        String safeRaw = nullToEmpty(resultLine).trim();
        int lineBreakIndex = safeRaw.indexOf('\n');
        String payload = lineBreakIndex >= 0 ? safeRaw.substring(0, lineBreakIndex) : safeRaw;
        String[] parts = payload.split("\\|", -1);
        boolean okState = (parts.length <= 1 || (!"1".equals(parts[1]) && !"0".equals(parts[1])))
                ? !error : "1".equals(parts[1]);
        StringBuilder sb = new StringBuilder("Result · ");
        sb.append(okState ? "OK" : "FAIL");
        if (!okState && parts.length > 2 && !isBlank(parts[2])) {
            String reason = sanitize(parts[2]);
            if (!isBlank(reason)) {
                sb.append(" · ").append(truncate(reason, REASON_LIMIT));
            }
        }
        return sb.toString();
    }

    /**
     * The prefixes match without regard to case. A "target" line counts only when its value starts
     * with a sign, a parenthesis, an em dash or a digit: "Target 42" is kept, while "Targets"
     * leaves "s" and is rejected.
     */
    private static boolean isKeyLine(String line) {
        if (isBlank(line)) {
            return false;
        }
        String normalized = line.trim().toLowerCase(Locale.US);
        if (normalized.startsWith("target")) {
            // Taking the substring from index 6 removes the six characters of "target" from the
            // trimmed line.
            String targetValue = line.trim().substring(6).trim();
            return !isBlank(targetValue)
                    && (targetValue.charAt(0) == '-'
                    || targetValue.charAt(0) == '+'
                    || targetValue.charAt(0) == '('
                    || targetValue.charAt(0) == '—'
                    || Character.isDigit(targetValue.charAt(0)));
        }
        return normalized.startsWith("message")
                || normalized.startsWith("reason")
                || normalized.startsWith("loc=")
                || normalized.startsWith("current")
                || normalized.startsWith("verifyok=");
    }

    private static List<String> splitLines(String rawMessage) {
        List<String> lines = new ArrayList<>();
        if (isBlank(rawMessage)) {
            return lines;
        }
        // Handles both \n and \r\n line endings. Lines that are empty after trimming are dropped,
        // so the indexes used by the callers refer only to non-empty lines.
        String[] rawLines = rawMessage.split("\\r?\\n");
        for (String rawLine : rawLines) {
            String trimmed = trim(rawLine);
            if (!trimmed.isEmpty()) {
                lines.add(trimmed);
            }
        }
        return lines;
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    private static String nullToEmpty(String text) {
        return text == null ? "" : text;
    }

    private static String orDash(String text) {
        return isBlank(text) ? "—" : text;
    }

    private static String sanitize(String text) {
        if (isBlank(text)) {
            return "";
        }
        String trimmed = text.trim();
        // Lines that are just "RAW" or that start with "raw " are treated as section labels and
        // removed.
        if (trimmed.equalsIgnoreCase("RAW") || trimmed.toLowerCase(Locale.US).startsWith("raw ")) {
            return "";
        }
        // Noise fields are removed before hex literals are replaced, so "addr=0x1F ok" becomes
        // "ok", while "at 0x1F" becomes "at —". Runs of spaces and tabs left behind are then
        // collapsed.
        String noNoise = NOISE_FIELD_PATTERN.matcher(trimmed).replaceAll(" ");
        String noAddr = HEX_ADDRESS_PATTERN.matcher(noNoise).replaceAll("—");
        return noAddr.replaceAll("[ \\t]{2,}", " ").trim();
    }

    private static String trim(String text) {
        return nullToEmpty(text).trim();
    }

    /**
     * Text longer than the limit keeps maxLength - 1 characters plus an ellipsis. A 200-character
     * line with limit 150 becomes 149 characters plus "…", 150 in all. Null becomes an empty
     * string.
     */
    private static String truncate(String text, int maxLength) {
        if (text != null && text.length() > maxLength) {
            return text.substring(0, maxLength - 1) + "…";
        }
        return nullToEmpty(text);
    }

    /**
     * Only the first line that starts with the case-sensitive prefix is examined. If its suffix is
     * not OK, BAD or N/A, the search stops and nothing is added for that prefix.
     */
    private static void collectStatus(List<String> out, List<String> lines, String prefix) {
        for (String raw : lines) {
            String line = trim(raw);
            if (!line.startsWith(prefix)) {
                continue;
            }
            String suffix = line.substring(prefix.length()).trim();
            if (suffix.startsWith("OK")) {
                out.add(prefix + " OK");
                return;
            }
            if (suffix.startsWith("BAD")) {
                out.add(prefix + " BAD");
                return;
            }
            if (suffix.startsWith("N/A")) {
                out.add(prefix + " N/A");
                return;
            }
            return;
        }
    }
}
