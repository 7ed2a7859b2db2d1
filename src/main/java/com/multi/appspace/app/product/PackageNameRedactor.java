/*
 * Replaces third-party package names in diagnostic JSON with stable aliases of the form
 * "external_app_N". Exempt packages (the host, the platform, built-in guests and a few system
 * packages) and all names when keepRealNames is set pass through unchanged. collectPackages can
 * run first to assign alias numbers in the order packages appear in the timeline, the service
 * hints, the recent list and the events. mask and maskForExport then rebuild the JSON tree,
 * rewriting values under known package and process keys and inside package-list arrays. The export
 * variant also drops className fields.
 */
package com.multi.appspace.app.product;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class PackageNameRedactor {
    /**
     * The insertion-ordered map gives each package one alias. The number is the map size plus one
     * at first sight, so the first package seen becomes external_app_1.
     */
    private final Map<String, String> aliasMap = new LinkedHashMap<>();
    private final boolean keepRealNames;
    private final String hostPackage;

    PackageNameRedactor(boolean keepRealNames, String hostPackage) {
        this.keepRealNames = keepRealNames;
        this.hostPackage = hostPackage == null ? "" : hostPackage;
    }

    /**
     * Expects a non-null name; every caller replaces null with "" first.
     */
    private boolean isExemptPackage(String packageName) {
        return packageName.isEmpty()
                || packageName.equals(hostPackage)
                || packageName.equals("android")
                || GuestPackageNames.isBuiltinPackage(packageName)
                || packageName.equals("com.google.android.gms")
                || packageName.equals("com.google.android.gsf")
                || packageName.equals("com.android.vending");
    }

    private static boolean isPackageNameKey(String key) {
        return "packageName".equals(key)
                || "guestPackage".equals(key)
                || "guestPackageName".equals(key)
                || "recentLaunchPackage".equals(key)
                || "requestedPackage".equals(key);
    }

    private static boolean isProcessNameKey(String key) {
        return "processName".equals(key)
                || "guestProcess".equals(key)
                || "guestProcessName".equals(key)
                || "hostProcess".equals(key)
                || "physicalProcess".equals(key)
                || "physicalProcessName".equals(key)
                || "observedPhysicalProcessName".equals(key);
    }

    /**
     * A rough shape check: a dot after the first character, and no space or slash.
     * "com.example.app" passes, while ".app", "Main Activity" and "a/b" fail.
     */
    private static boolean looksLikePackageName(String value) {
        return value != null
                && value.indexOf('.') > 0
                && value.indexOf(' ') < 0
                && value.indexOf('/') < 0;
    }

    /**
     * Only assigns aliases in first-seen order; the results are discarded.
     */
    private void collectEntryPackages(JSONArray entries) {
        if (entries == null) {
            return;
        }
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            if (entry != null) {
                maskPackageName(entry.optString("packageName", ""));
            }
        }
    }

    /**
     * Masks only the part before the first ':', so a process name such as "com.foo.bar:remote"
     * becomes "external_app_1:remote". Values that do not look like package names, and exempt
     * packages, are returned as they are.
     */
    private String maskComponentName(String component) {
        String value = component == null ? "" : component;
        if (keepRealNames || value.isEmpty()) {
            return value;
        }
        int separator = value.indexOf(':');
        String packagePart = separator >= 0 ? value.substring(0, separator) : value;
        if (!looksLikePackageName(packagePart) || isExemptPackage(packagePart)) {
            return value;
        }
        String maskedPackage = maskPackageName(packagePart);
        return separator >= 0 ? maskedPackage + value.substring(separator) : maskedPackage;
    }

    /**
     * Walks the tree recursively and builds new objects instead of editing the input. A null or
     * JSONObject.NULL becomes JSONObject.NULL, and scalars are returned unchanged. parentKey is
     * passed down so that array elements know which key their list belongs to.
     */
    private Object maskJson(Object value, boolean redactSensitive, String parentKey) throws Exception {
        if (value == null || value == JSONObject.NULL) {
            return JSONObject.NULL;
        }
        if (value instanceof JSONObject) {
            JSONObject source = (JSONObject) value;
            JSONObject result = new JSONObject();
            Iterator<String> keys = source.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // className is removed only in export mode and only while masking is on.
                if (!keepRealNames && redactSensitive && "className".equals(key)) {
                    continue;
                }
                Object next = source.opt(key);
                Object maskedValue;
                if (isPackageNameKey(key) && next instanceof String) {
                    String realPackage = (String) next;
                    maskedValue = realPackage.isEmpty() ? "" : maskPackageName(realPackage);
                } else if (isProcessNameKey(key) && next instanceof String) {
                    maskedValue = maskComponentName((String) next);
                } else {
                    maskedValue = maskJson(next, redactSensitive, key);
                }
                result.put(key, maskedValue);
            }
            return result;
        }
        if (value instanceof JSONArray) {
            JSONArray source = (JSONArray) value;
            JSONArray result = new JSONArray();
            // Bare strings are treated as package names only inside these two list keys; elsewhere
            // strings are kept.
            boolean packageListContext = "recentlyActivePackages".equals(parentKey)
                    || "guestPackages".equals(parentKey);
            for (int i = 0; i < source.length(); i++) {
                Object next = source.opt(i);
                Object maskedValue;
                if (packageListContext && next instanceof String) {
                    String realPackage = (String) next;
                    maskedValue = realPackage.isEmpty() ? "" : maskPackageName(realPackage);
                } else {
                    maskedValue = maskJson(next, redactSensitive, parentKey);
                }
                result.put(maskedValue);
            }
            return result;
        }
        return value;
    }

    /**
     * Class names appear only when real names are kept; otherwise the text is empty.
     */
    String describeClass(String className) {
        if (!keepRealNames || className == null || className.isEmpty()) {
            return "";
        }
        return " class=" + className;
    }

    String maskPackageName(String packageName) {
        String value = packageName == null ? "" : packageName;
        if (keepRealNames || isExemptPackage(value)) {
            return value.isEmpty() ? "<none>" : value;
        }
        String masked = aliasMap.get(value);
        if (masked == null) {
            masked = "external_app_" + (aliasMap.size() + 1);
            aliasMap.put(value, masked);
        }
        return masked;
    }

    void collectPackages(JSONObject root) {
        if (root == null) {
            return;
        }
        collectEntryPackages(root.optJSONArray("foregroundTimeline"));
        collectEntryPackages(root.optJSONArray("foregroundServiceHints"));

        JSONArray recentPackages = root.optJSONArray("recentlyActivePackages");
        if (recentPackages != null) {
            for (int i = 0; i < recentPackages.length(); i++) {
                maskPackageName(recentPackages.optString(i, ""));
            }
        }
        collectEntryPackages(root.optJSONArray("events"));
    }

    JSONObject mask(JSONObject root) throws Exception {
        return (JSONObject) maskJson(root, false, "");
    }

    JSONObject maskForExport(JSONObject root) throws Exception {
        return (JSONObject) maskJson(root, true, "");
    }
}
