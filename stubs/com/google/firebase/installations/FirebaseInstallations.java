/*
 * STAND-IN for the Firebase Installations SDK's FirebaseInstallations
 * (com.google.firebase.installations.FirebaseInstallations), which is not available to this build.
 * Only the members the app calls. With no Installations backend, the id is made on this device the
 * first time it is asked for and kept in the stand-in's own store: the default app's
 * SharedPreferences "firebase_installations", key "fid".
 */
package com.google.firebase.installations;

import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;

/** Stand-in for Firebase Installations: one random installation id per app install, kept locally. */
public class FirebaseInstallations {

    private static final String PREFS_NAME = "firebase_installations";
    private static final String ID_KEY = "fid";

    private static FirebaseInstallations instance;

    private final FirebaseApp app;

    private FirebaseInstallations(FirebaseApp app) {
        this.app = app;
    }

    /** The installations of the default app; throws while no default app is initialized. */
    public static synchronized FirebaseInstallations getInstance() {
        if (instance == null) {
            instance = new FirebaseInstallations(FirebaseApp.getInstance());
        }
        return instance;
    }

    /** The stored id, or a new one (22 URL-safe characters from 16 random bytes) stored first. */
    public synchronized Task<String> getId() {
        SharedPreferences prefs = app.getApplicationContext().getSharedPreferences(PREFS_NAME, 0);
        String id = prefs.getString(ID_KEY, null);
        if (id == null) {
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            id = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            prefs.edit().putString(ID_KEY, id).apply();
        }
        return Tasks.forResult(id);
    }
}
