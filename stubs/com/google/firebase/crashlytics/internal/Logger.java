/*
 * STAND-IN for the Firebase Crashlytics SDK's internal logger
 * (com.google.firebase.crashlytics.internal.Logger), which is not available to this build.
 * Only the members the app calls; messages go to logcat.
 */
package com.google.firebase.crashlytics.internal;

import android.util.Log;

/**
 * Stand-in for the Crashlytics SDK's shared logger: writes its messages to logcat.
 */
public class Logger {

    private static final String TAG = "Crashlytics";

    private static final Logger LOGGER = new Logger();

    private Logger() {
    }

    /** The shared logger. */
    public static Logger getLogger() {
        return LOGGER;
    }

    /** Logs {@code text} at debug level. */
    public void d(String text) {
        Log.d(TAG, text);
    }
}
