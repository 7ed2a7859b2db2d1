/*
 * STAND-IN for the Firebase Crashlytics SDK's FirebaseCrashlytics
 * (com.google.firebase.crashlytics.FirebaseCrashlytics), which is not available to this build. Only
 * the members the app calls; reports and log lines go to logcat, under the same tag as the
 * stand-in internal Logger.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Crashlytics: non-fatal reports and breadcrumb lines are written to logcat while
 * collection is enabled, and each report carries the custom keys set so far.
 */
public class FirebaseCrashlytics {

    private static final String TAG = "Crashlytics";

    private static FirebaseCrashlytics instance;

    private final Map<String, String> customKeys = new LinkedHashMap<>();
    private boolean collectionEnabled = true;

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    /** While collection is off, reports and log lines are dropped. */
    public synchronized void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    /** Sets a key that is attached to every later report. */
    public synchronized void setCustomKey(String key, String value) {
        customKeys.put(key, value);
    }

    /** Records a non-fatal report. */
    public synchronized void recordException(Throwable throwable) {
        if (!collectionEnabled || throwable == null) {
            return;
        }
        Log.w(TAG, "non-fatal report keys=" + customKeys, throwable);
    }

    /** Adds a breadcrumb line. */
    public synchronized void log(String message) {
        if (!collectionEnabled) {
            return;
        }
        Log.i(TAG, message);
    }
}
