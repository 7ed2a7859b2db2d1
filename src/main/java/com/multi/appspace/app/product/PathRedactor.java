/*
 * Removes local filesystem paths from free text. First every occurrence of privateRoot is replaced
 * with <host-private>. Then each line has the value of archiveDirectory=, apkPath= or libPath=
 * replaced, along with any absolute path under the listed system roots. Line breaks are kept, and
 * null input becomes an empty string.
 */
package com.multi.appspace.app.product;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PathRedactor {

    private static final String REDACTED_PATH = "<local-path-redacted>";
    /**
     * Group 1 must be the start of the line or a character other than a letter, digit, ':' or '/'.
     * So "x/data/y" inside a URL is not matched. The path runs up to the next whitespace.
     */
    private static final Pattern LOCAL_PATH_PATTERN = Pattern.compile(
            "(^|[^A-Za-z0-9:/])(/(?:data|storage|sdcard|mnt|proc|sys|apex|system|vendor|product)/[^\\s]*)");

    private PathRedactor() {
    }

    private static String redactPaths(String value) {
        Matcher matcher = LOCAL_PATH_PATTERN.matcher(value);
        StringBuffer output = new StringBuffer(value.length());
        while (matcher.find()) {
            String path = matcher.group(2);
            String suffix = "";
            // Trailing ) ] } , ; characters are moved back into the suffix, so "(/data/app/x),"
            // becomes "(<local-path-redacted>),".
            while (!path.isEmpty()) {
                char last = path.charAt(path.length() - 1);
                if (last != ')' && last != ']' && last != '}' && last != ',' && last != ';') {
                    break;
                }
                suffix = last + suffix;
                path = path.substring(0, path.length() - 1);
            }
            // quoteReplacement keeps $ or \ in the text from being read as group references.
            matcher.appendReplacement(output, Matcher.quoteReplacement(
                    matcher.group(1) + REDACTED_PATH + suffix));
        }
        matcher.appendTail(output);
        return output.toString();
    }

    static String redact(String value, String privateRoot) {
        if (value == null) {
            value = "";
        }
        if (privateRoot != null && !privateRoot.isEmpty()) {
            value = value.replace(privateRoot, "<host-private>");
        }
        StringBuilder output = new StringBuilder(value.length());
        // A limit of -1 keeps trailing empty strings, so a final newline survives the rejoin.
        String[] lines = value.split("\\n", -1);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            String trimmed = line.trim();
            if (trimmed.startsWith("archiveDirectory=")
                    || trimmed.startsWith("apkPath=")
                    || trimmed.startsWith("libPath=")) {
                int split = line.indexOf('=');
                line = split >= 0
                        ? line.substring(0, split + 1) + REDACTED_PATH
                        : REDACTED_PATH;
            }
            output.append(redactPaths(line));
            if (i + 1 < lines.length) {
                output.append('\n');
            }
        }
        return output.toString();
    }
}
