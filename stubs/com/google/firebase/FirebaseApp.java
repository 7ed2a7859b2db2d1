/*
 * STAND-IN for the Firebase core SDK's FirebaseApp (com.google.firebase.FirebaseApp), which is not
 * available to this build. Only the members the app calls.
 */
package com.google.firebase;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

/**
 * Stand-in for the default Firebase app. It is created only when the application's resources carry
 * a Firebase app id (the string resource "google_app_id" that a google-services configuration
 * adds); without one there are no options to start from and no app is created.
 */
public class FirebaseApp {

    private static final String TAG = "FirebaseApp";
    private static final String APP_ID_RESOURCE = "google_app_id";

    private static FirebaseApp defaultApp;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /** The default app; before initializeApp has made one, this throws. */
    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        }
        return defaultApp;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * Returns the default app, creating it on the first call. Returns null when the resources hold
     * no Firebase app id.
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (defaultApp != null) {
            return defaultApp;
        }
        int resourceId = context.getResources()
                .getIdentifier(APP_ID_RESOURCE, "string", context.getPackageName());
        String applicationId = resourceId != 0 ? context.getString(resourceId) : null;
        if (TextUtils.isEmpty(applicationId)) {
            Log.w(TAG, "No Firebase options in resources; default app not created");
            return null;
        }
        defaultApp = new FirebaseApp(context.getApplicationContext());
        Log.i(TAG, "Default app created for " + applicationId);
        return defaultApp;
    }
}
