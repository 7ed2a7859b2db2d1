/*
 * Decides which guest package and activity count as the target and stores a tool-ball on/off flag.
 * Each target lookup tries shared preferences, then a debug system property, then a built-in
 * default, so a saved preference wins over the property. Preferences are opened through an
 * application context taken from the space runtime when one is available, otherwise from the
 * caller's context. The setters trim their input and remove the key when it ends up empty, so
 * lookup falls back again.
 */
package com.multi.appspace.runtime.client.hook.delegate;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.multi.appspace.runtime.client.core.SpaceRuntime;

public final class TargetConfig {
    public static final String DEFAULT_PACKAGE = "com.multi.appspace.test.guest";
    public static final String DEFAULT_ACTIVITY = "com.multi.appspace.test.guest.GuestActivity";
    private static final String PROP_TARGET_PACKAGE = "debug.hyper.target_package";
    private static final String PROP_TARGET_ACTIVITY = "debug.hyper.target_activity";

    private static final String PREFS_NAME = "va202410_v2c_config";
    private static final String KEY_TARGET_PACKAGE = "target_package";
    private static final String KEY_TARGET_ACTIVITY = "target_activity";
    private static final String KEY_TOOL_BALL_ENABLED = "tool_ball_enabled";
    /**
     * Multi-process mode asks the platform to reload the file when it changed in another process.
     */
    private static final int PREFS_MODE = Context.MODE_MULTI_PROCESS;

    private TargetConfig() {}

    /**
     * Passing null makes the lookup depend on the runtime's context for preferences.
     */
    public static String getTargetPackage() {
        return getTargetPackage(null);
    }

    public static String getTargetActivity() {
        return getTargetActivity(null);
    }

    /**
     * Substring match: for example, a component string "com.a.b/.Main" matches when the target
     * package is "com.a.b"; either the package or the activity name may match.
     */
    public static boolean matchesTarget(String text) {
        if (text == null) return false;
        String targetPackage = getTargetPackage();
        if (!TextUtils.isEmpty(targetPackage) && text.contains(targetPackage)) return true;
        String targetActivity = getTargetActivity();
        return !TextUtils.isEmpty(targetActivity) && text.contains(targetActivity);
    }

    /**
     * Example: no saved preference and property " com.a " gives "com.a"; if both are empty the
     * default package is returned.
     */
    public static String getTargetPackage(Context context) {
        String prefValue = readPref(context, KEY_TARGET_PACKAGE);
        if (!TextUtils.isEmpty(prefValue)) return prefValue;
        String propValue = trimOrEmpty(readSystemProperty(PROP_TARGET_PACKAGE, ""));
        return !TextUtils.isEmpty(propValue) ? propValue : DEFAULT_PACKAGE;
    }

    public static String getTargetActivity(Context context) {
        String prefValue = readPref(context, KEY_TARGET_ACTIVITY);
        if (!TextUtils.isEmpty(prefValue)) return prefValue;
        String propValue = trimOrEmpty(readSystemProperty(PROP_TARGET_ACTIVITY, ""));
        return !TextUtils.isEmpty(propValue) ? propValue : DEFAULT_ACTIVITY;
    }

    /**
     * Diagnostic text showing the resolved values next to the raw property and preference for the
     * package.
     */
    public static String describeTarget(Context context) {
        return "targetPackage=" + getTargetPackage(context)
                + " targetActivity=" + getTargetActivity(context)
                + " propPackage=" + trimOrEmpty(readSystemProperty(PROP_TARGET_PACKAGE, ""))
                + " prefPackage=" + readPref(context, KEY_TARGET_PACKAGE);
    }

    public static boolean isTargetPackage(String packageName) {
        // Exact comparison, unlike the substring check in matchesTarget.
        return !TextUtils.isEmpty(packageName) && packageName.equals(getTargetPackage());
    }

    public static boolean isToolBallEnabled(Context context) {
        Context app = resolveAppContext(context);
        // The flag defaults to enabled when no context is available or the read fails.
        if (app == null) return true;
        try {
            return getPrefs(app).getBoolean(KEY_TOOL_BALL_ENABLED, true);
        } catch (Throwable t) {
            return true;
        }
    }

    public static void setTargetActivity(Context context, String activity) {
        Context app = resolveAppContext(context);
        if (app == null) return;
        SharedPreferences.Editor editor = getPrefs(app).edit();
        String value = trimOrEmpty(activity);
        // An empty or whitespace-only value clears the preference instead of saving an empty
        // string.
        if (TextUtils.isEmpty(value)) editor.remove(KEY_TARGET_ACTIVITY); else editor.putString(KEY_TARGET_ACTIVITY, value);
        // apply writes asynchronously, so the caller receives no result.
        editor.apply();
    }

    public static void setTargetPackage(Context context, String packageName) {
        Context app = resolveAppContext(context);
        if (app == null) return;
        SharedPreferences.Editor editor = getPrefs(app).edit();
        String value = trimOrEmpty(packageName);
        if (TextUtils.isEmpty(value)) editor.remove(KEY_TARGET_PACKAGE); else editor.putString(KEY_TARGET_PACKAGE, value);
        editor.apply();
    }

    public static boolean setToolBallEnabled(Context context, boolean enabled) {
        Context app = resolveAppContext(context);
        if (app == null) return false;
        try {
            // commit writes synchronously and reports success; a missing context or an exception
            // gives false.
            return getPrefs(app).edit().putBoolean(KEY_TOOL_BALL_ENABLED, enabled).commit();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * The runtime's context is preferred over the caller's, and its application context over the
     * context itself.
     */
    private static Context resolveAppContext(Context source) {
        try {
            Context direct = SpaceRuntime.get().getContext();
            if (direct != null) {
                Context directApp = direct.getApplicationContext();
                return directApp != null ? directApp : direct;
            }
        } catch (Throwable ignored) {}
        // With no runtime context and no caller context, callers treat the preferences as
        // unavailable.
        if (source == null) return null;
        try {
            Context app = source.getApplicationContext();
            return app != null ? app : source;
        } catch (Throwable ignored) {
            return source;
        }
    }

    private static SharedPreferences getPrefs(Context app) {
        return app.getSharedPreferences(PREFS_NAME, PREFS_MODE);
    }

    private static String readPref(Context source, String key) {
        Context app = resolveAppContext(source);
        if (app == null) return "";
        try {
            return trimOrEmpty(getPrefs(app).getString(key, ""));
        } catch (Throwable t) {
            return "";
        }
    }

    private static String readSystemProperty(String key, String def) {
        try {
            // Reflection reaches the non-public SystemProperties.get(String, String); any failure
            // returns the given default.
            Object value = Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class, String.class)
                    .invoke(null, key, def);
            // A non-String result is treated as missing.
            return value instanceof String ? (String) value : def;
        } catch (Throwable t) {
            return def;
        }
    }

    private static String trimOrEmpty(String value) {
        return value != null ? value.trim() : "";
    }
}
