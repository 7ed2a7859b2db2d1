/*
 * Wraps one stored diagnostic session manifest as an immutable object. The constructor copies each
 * field out of the JSON with a default, so a missing key becomes "", -1 or 0 rather than an error.
 * Static helpers check id format and state names against the five state constants.
 * lastActivityTime and isStaleAt work out whether the session overlaps a time range.
 */
package com.multi.appspace.app.product;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

final class DiagnosticSession {
    static final int SCHEMA_VERSION = 2;
    static final String MANIFEST_KEY = "diagnostic_session_manifest";
    static final String EVENT_KEY = "diagnostic_session_event";
    static final String STATE_ARMING = "ARMING";
    static final String STATE_ACTIVE = "ACTIVE";
    static final String STATE_GRACE = "GRACE";
    static final String STATE_SEALED = "SEALED";
    static final String STATE_RECOVERED_ABRUPT = "RECOVERED_ABRUPT";

    final JSONObject json;
    final List<JSONObject> events;
    final boolean rebootDetected;
    final boolean hostAlive;
    final boolean recoveredFlag;
    final String sessionId;
    final String bootSessionId;
    final String state;
    final String endReason;
    final String guestPackageName;
    final int guestUserId;
    final long startedWallTimeMs;
    final long lastWallTimeMs;
    final long sealedWallTimeMs;

    DiagnosticSession(JSONObject json, List<JSONObject> events, boolean rebootDetected,
                      boolean hostAlive, boolean recoveredFlag) {
        // A null manifest is replaced by an empty one, so every opt call below falls back to its
        // default.
        this.json = json != null ? json : new JSONObject();
        // The events are copied into an unmodifiable list, so later changes to the caller's list
        // do not show through.
        this.events = events == null || events.isEmpty()
                ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(events));
        this.rebootDetected = rebootDetected;
        this.hostAlive = hostAlive;
        this.recoveredFlag = recoveredFlag;
        sessionId = this.json.optString("sessionId", "");
        bootSessionId = this.json.optString("bootSessionId", "");
        state = this.json.optString("state", "");
        endReason = this.json.optString("endReason", "");
        guestPackageName = this.json.optString("guestPackageName", "");
        // -1 marks a missing guest user id.
        guestUserId = this.json.optInt("guestUserId", -1);
        startedWallTimeMs = this.json.optLong("startedWallTimeMs", 0);
        lastWallTimeMs = this.json.optLong("lastWallTimeMs", 0);
        sealedWallTimeMs = this.json.optLong("sealedWallTimeMs", 0);
    }

    /**
     * Accepts only lowercase hex of exactly the given length. For example, "0a1f" with length 4
     * passes, while "0A1F" or "0a1" fail.
     */
    static boolean isHexId(String value, int expectedLength) {
        if (value == null || value.length() != expectedLength) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c < '0' || c > '9') && (c < 'a' || c > 'f')) {
                return false;
            }
        }
        return true;
    }

    static boolean isKnownState(String value) {
        return STATE_ARMING.equals(value) || STATE_ACTIVE.equals(value)
                || STATE_GRACE.equals(value) || STATE_SEALED.equals(value)
                || STATE_RECOVERED_ABRUPT.equals(value);
    }

    static boolean isTerminalState(String value) {
        return STATE_SEALED.equals(value) || STATE_RECOVERED_ABRUPT.equals(value);
    }

    /**
     * A sealed session uses its own timestamps and ignores the fallback. An open one also
     * considers the fallback, clamped at 0. For example, started 100, last 200, fallback 300 gives
     * 300 while open; once sealed at 250, the same values give 250.
     */
    long lastActivityTime(long fallbackLastWallTimeMs) {
        if (isSealed()) {
            return Math.max(startedWallTimeMs, Math.max(lastWallTimeMs, sealedWallTimeMs));
        }
        return Math.max(startedWallTimeMs,
                Math.max(lastWallTimeMs, Math.max(0, fallbackLastWallTimeMs)));
    }

    boolean isSealed() {
        return STATE_SEALED.equals(state) || STATE_RECOVERED_ABRUPT.equals(state);
    }

    /**
     * True when the session started by the end of the range and was last active at or after its
     * start. A missing start time (0) never matches. For example, the range 1000..2000 with start
     * 500 and last activity 1200 matches.
     */
    boolean isStaleAt(long rangeStartMs, long rangeEndMs, long fallbackLastWallTimeMs) {
        return startedWallTimeMs > 0
                && startedWallTimeMs <= rangeEndMs
                && lastActivityTime(fallbackLastWallTimeMs) >= rangeStartMs;
    }
}
