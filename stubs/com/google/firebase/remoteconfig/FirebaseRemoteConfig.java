/*
 * STAND-IN for the Firebase Remote Config SDK's FirebaseRemoteConfig
 * (com.google.firebase.remoteconfig.FirebaseRemoteConfig), which is not available to this build.
 * Only the members the app calls. There is no Remote Config backend here: the in-app defaults are
 * kept, and every fetch completes as failed, so no value ever comes from the backend.
 */
package com.google.firebase.remoteconfig;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/** Stand-in for Remote Config: in-app defaults only, with fetches that fail for lack of a backend. */
public class FirebaseRemoteConfig {

    private static final String TAG = "FirebaseRemoteConfig";
    /** Source of a value that comes from the in-app defaults. */
    private static final int VALUE_SOURCE_DEFAULT = 1;

    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<>();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /** With no backend the settings have nothing to govern; they are logged. */
    public void setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        Log.i(TAG, "Settings: fetch timeout " + settings.fetchTimeoutInSeconds
                + " s, minimum fetch interval " + settings.minimumFetchIntervalInSeconds + " s");
    }

    /** Replaces the in-app defaults; each value is kept as its string form. */
    public synchronized void setDefaultsAsync(Map<String, Object> defaultValues) {
        defaults.clear();
        for (Map.Entry<String, Object> entry : defaultValues.entrySet()) {
            defaults.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
    }

    /** Completes as failed: there is no backend to fetch from. */
    public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        return Tasks.forException(noBackend());
    }

    /** Completes as failed: there is no backend to fetch from, so nothing is activated. */
    public Task<Boolean> fetchAndActivate() {
        return Tasks.forException(noBackend());
    }

    /**
     * Completes with false: no fetched values are waiting, so activation changes nothing.
     */
    public Task<Boolean> activate() {
        return Tasks.forResult(false);
    }

    /** Every key with an in-app default, each marked as coming from the defaults. */
    public synchronized Map<String, FirebaseRemoteConfigValue> getAll() {
        Map<String, FirebaseRemoteConfigValue> all = new HashMap<>();
        for (String key : defaults.keySet()) {
            all.put(key, new FirebaseRemoteConfigValue(VALUE_SOURCE_DEFAULT));
        }
        return all;
    }

    /** The in-app default for the key, or "" when it has none. */
    public synchronized String getString(String key) {
        String value = defaults.get(key);
        return value != null ? value : "";
    }

    private static IOException noBackend() {
        Log.w(TAG, "Fetch failed: no Remote Config backend");
        return new IOException("No Remote Config backend is available");
    }
}
