package com.multi.appspace.runtime.client.diagnostics;

/**
 * Caps text kept in diagnostic records: null becomes "" and longer text is cut to the limit.
 */
final class StringLimiter {

    private StringLimiter() {
    }

    /** Never null. A negative limit gives "" for any non-empty text. */
    static String limit(String value, int maxLength) {
        if (value == null) {
            return "";
        }
        if (value.length() <= maxLength) {
            return value;
        }
        return value.substring(0, Math.max(0, maxLength));
    }
}
