package com.multi.appspace.app.product;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Uploads guest native crashes: NativeCrashDrain first archives the spooled records, then each
 * archived record not sent before goes to Crashlytics as a non-fatal. Sent crash ids are kept in
 * prefs, since the archive stays for the local diagnostics.
 */
final class GuestNativeCrashUpload {
    private static final String LOG_TAG = "GuestNativeCrashUpload";
    private static final String PREFS_NAME = "guest_native_crash_upload";
    private static final String UPLOADED_IDS_KEY = "uploaded_ids";

    private GuestNativeCrashUpload() {}

    static void scheduleUpload(Application application, FirebaseCrashlytics crashlytics, String trigger) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> upload(application, crashlytics, trigger));
    }

    private static synchronized void upload(Application application, FirebaseCrashlytics crashlytics,
                                            String trigger) {
        NativeCrashDrain.drainSpool(application);
        File[] archived = new File(application.getFilesDir(), "space_native_crash_archive")
                .listFiles((dir, name) -> name.endsWith(".json"));
        if (archived == null) return;
        SharedPreferences prefs = application.getSharedPreferences(PREFS_NAME, 0);
        Set<String> uploaded = new HashSet<>(prefs.getStringSet(UPLOADED_IDS_KEY, new HashSet<>()));
        int sent = 0;
        for (File file : archived) {
            try {
                JSONObject record = new JSONObject(
                        new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                String crashId = record.optString("crashId");
                if (!uploaded.add(crashId)) continue;
                crashlytics.recordException(new NativeCrashException("signal=" + record.optInt("signal")
                        + " state=" + record.optString("state")
                        + " package=" + record.optString("guestPackage")
                        + " process=" + record.optString("guestProcess")
                        + " pc=" + record.optString("pc")
                        + " fault=" + record.optString("faultAddress")
                        + " id=" + crashId));
                sent++;
            } catch (Throwable error) {
                Log.w(LOG_TAG, "unreadable native crash archive file=" + file, error);
            }
        }
        prefs.edit().putStringSet(UPLOADED_IDS_KEY, uploaded).apply();
        Log.i(LOG_TAG, "native crash upload trigger=" + trigger + " uploaded=" + sent);
    }

    private static final class NativeCrashException extends RuntimeException {
        NativeCrashException(String message) {
            super(message);
        }
    }
}
