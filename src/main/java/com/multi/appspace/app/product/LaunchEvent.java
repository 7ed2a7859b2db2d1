/*
 * Immutable record of one usage event, normalized on construction and serialized to JSON together
 * with a readable event name.
 */
package com.multi.appspace.app.product;

import org.json.JSONException;
import org.json.JSONObject;

final class LaunchEvent {
    final int eventType;
    final long timestampMs;
    final String packageName;
    final String className;

    LaunchEvent(int eventType, long timestampMs, String packageName, String className) {
        this.eventType = eventType;
        // Negative timestamps are clamped to 0; names are trimmed with null becoming empty, then
        // cut to 256 characters for the package and 512 for the class.
        this.timestampMs = Math.max(0L, timestampMs);
        this.packageName = truncate(packageName, 256);
        this.className = truncate(className, 512);
    }

    String describe() {
        return packageName + '\n' + className;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("eventType", eventType);
        // The name is derived from eventType by UsageWindowBuilder.eventName and stored next to
        // the numeric code.
        json.put("eventName", UsageWindowBuilder.eventName(eventType));
        json.put("timestampMs", timestampMs);
        json.put("packageName", packageName);
        json.put("className", className);
        return json;
    }

    private static String truncate(String value, int max) {
        if (value == null) return "";
        String trimmed = value.trim();
        return trimmed.length() <= max ? trimmed : trimmed.substring(0, max);
    }
}
