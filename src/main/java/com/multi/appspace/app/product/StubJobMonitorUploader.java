/*
 * Drains JSON records from files ending in ".pending" under the app's stubjob_monitor_spool
 * directory, oldest first and at most 192 per run. Each becomes a Firebase Analytics event, and
 * slow binds and slow provider records also become Crashlytics non-fatals. Record IDs already
 * reported are kept in SharedPreferences, so a file seen twice is deleted instead of reported
 * again. An AtomicBoolean keeps one drain at a time in the process; triggerDrain runs drain on the
 * AsyncTask thread pool and logs the returned UploadStats.
 */
package com.multi.appspace.app.product;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Reads pending StubJob monitor records from the spool directory and reports
 * them through Firebase Analytics and Crashlytics.
 */
public final class StubJobMonitorUploader {
    private static final String LOG_TAG = "VaStubJobMonUpload";

    private static final String EVENT_START = "stubjob_start";
    private static final String EVENT_RESULT = "stubjob_result";
    private static final String EVENT_BLOCKED = "stubjob_blocked";
    private static final String EVENT_SLOW_PROVIDER = "stubjob_slow_provider";

    private static final String PREFS_NAME = "stubjob_monitor_upload";
    private static final String PROCESSED_IDS_KEY = "processed_ids";

    /**
     * Once the remembered set grows past this size, entries are dropped until it fits, so an ID
     * reported long ago may be forgotten.
     */
    private static final int MAX_PROCESSED_IDS = 512;
    /**
     * Files beyond this count are left in place for a later run, and the run is marked truncated.
     */
    private static final int MAX_FILES_PER_RUN = 192;
    /**
     * 8 KiB, enforced both on the reported file length and on the bytes actually read.
     */
    private static final int MAX_RECORD_BYTES = 8 * 1024;
    /**
     * A result with bindMs of 2000 or more also goes to Crashlytics; 1999 yields only the
     * Analytics event.
     */
    private static final long SLOW_BIND_MS = 2000L;
    /**
     * 72 hours, i.e. 259,200,000 ms. Older pending files are deleted without being reported.
     */
    private static final long MAX_PENDING_AGE_MS = 72L * 60L * 60L * 1000L;

    /**
     * Set while a drain runs, so overlapping calls return alreadyRunning instead of processing the
     * same files twice.
     */
    private static final AtomicBoolean running = new AtomicBoolean();

    /** Non-fatal carrier for slow bindService reports. */
    private static final class SlowBindReport extends RuntimeException {
        SlowBindReport(String message) {
            super(message);
        }
    }

    /**
     * Like SlowBindReport, built only as the argument to recordException and never thrown.
     */
    private static final class SlowProviderReport extends RuntimeException {
        SlowProviderReport(String message) {
            super(message);
        }
    }

    /**
     * Thrown by readRecord for bad sizes. The drain loop's catch deletes the file and counts it as
     * failed.
     */
    private static final class InvalidRecordException extends Exception {
        InvalidRecordException(String message) {
            super(message);
        }
    }

    /**
     * Counters for one drain. discovered is the count after truncation, and examined grows by one
     * for each file the loop visits.
     */
    public static final class UploadStats {
        int discovered;
        int examined;
        int reported;
        int duplicates;
        int expired;
        int invalid;
        int failed;
        boolean truncated;
        boolean unavailable;
        boolean alreadyRunning;

        /**
         * Returned when any argument to drain is null; every counter stays zero.
         */
        static UploadStats unavailable() {
            UploadStats stats = new UploadStats();
            stats.unavailable = true;
            return stats;
        }

        static UploadStats alreadyRunning() {
            UploadStats stats = new UploadStats();
            stats.alreadyRunning = true;
            return stats;
        }

        public String describe() {
            return "discovered=" + discovered
                    + " examined=" + examined
                    + " reported=" + reported
                    + " duplicates=" + duplicates
                    + " expired=" + expired
                    + " invalid=" + invalid
                    + " failed=" + failed
                    + " truncated=" + truncated
                    + " unavailable=" + unavailable
                    + " alreadyRunning=" + alreadyRunning;
        }
    }

    private StubJobMonitorUploader() { }

    /**
     * The context must be non-null, since it is dereferenced before anything else. The application
     * context is captured so the background task does not hold an Activity, and the trigger is
     * sanitized only for the log line. Returns at once; if another drain is running, the task logs
     * alreadyRunning.
     */
    public static void triggerDrain(
            Context context,
            FirebaseAnalytics analytics,
            FirebaseCrashlytics crashlytics,
            String trigger) {
        Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        String safeTrigger = sanitize(trigger);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(
                () -> logDrain(appContext, analytics, crashlytics, safeTrigger));
    }

    /**
     * Runs on the calling thread and performs file reads and synchronous preference commits. The
     * flag is cleared in finally, so an exception from processSpool does not block later drains.
     */
    public static UploadStats drain(
            Context context,
            FirebaseAnalytics analytics,
            FirebaseCrashlytics crashlytics) {
        if (context == null || analytics == null || crashlytics == null) {
            return UploadStats.unavailable();
        }
        if (!running.compareAndSet(false, true)) {
            return UploadStats.alreadyRunning();
        }
        try {
            return processSpool(context, analytics, crashlytics);
        } finally {
            running.set(false);
        }
    }

    private static void logDrain(
            Context context,
            FirebaseAnalytics analytics,
            FirebaseCrashlytics crashlytics,
            String trigger) {
        UploadStats stats = drain(context, analytics, crashlytics);
        Log.i(LOG_TAG, "stubjob monitor drain trigger=" + trigger + " completed " + stats.describe());
    }

    private static UploadStats processSpool(
            Context context,
            FirebaseAnalytics analytics,
            FirebaseCrashlytics crashlytics) {
        UploadStats stats = new UploadStats();
        File spool = new File(context.getFilesDir(), "stubjob_monitor_spool");

        List<File> pendingFiles = new ArrayList<>();
        // A missing spool, or a path that is not a directory, gives a run with all counters at
        // zero.
        if (spool.isDirectory()) {
            File[] children = spool.listFiles();
            if (children != null) {
                for (File child : children) {
                    // The canonical parent check drops entries that resolve outside the spool
                    // directory, such as symbolic links pointing elsewhere.
                    if (child.isFile()
                            && child.getName().endsWith(".pending")
                            && isSpoolChild(spool, child)) {
                        pendingFiles.add(child);
                    }
                }
            }
        }
        // Ascending modification time puts the oldest first, so truncation keeps the oldest files.
        // File.lastModified returns 0 when the time is unknown, which sorts first.
        Collections.sort(pendingFiles,
                Comparator.comparingLong(File::lastModified));
        if (pendingFiles.size() > MAX_FILES_PER_RUN) {
            pendingFiles = new ArrayList<>(pendingFiles.subList(0, MAX_FILES_PER_RUN));
            stats.truncated = true;
        }
        stats.discovered = pendingFiles.size();

        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        // The set from getStringSet is copied because the stored instance must not be modified.
        Set<String> processed = new HashSet<>(prefs.getStringSet(
                PROCESSED_IDS_KEY, Collections.emptySet()));

        for (File pending : pendingFiles) {
            stats.examined++;
            try {
                long now = System.currentTimeMillis();
                // A modification time of 0 skips the age check. With now at 300,000,000 and a file
                // stamped 40,000,000, the age of 260,000,000 exceeds 259,200,000 and the file
                // expires.
                if (pending.lastModified() > 0L && now - pending.lastModified() > MAX_PENDING_AGE_MS) {
                    deleteQuietly(pending);
                    stats.expired++;
                    continue;
                }

                // Oversized, empty or non-JSON files throw here and land in the catch below.
                JSONObject record = readRecord(pending);
                // A missing schemaVersion reads as -1 and so fails the check like any value other
                // than 1.
                if (!"STUBJOB_MONITOR".equals(record.optString("magic"))
                        || record.optInt("schemaVersion", -1) != 1) {
                    deleteQuietly(pending);
                    stats.invalid++;
                    continue;
                }

                String recordId = record.optString("recordId", "");
                // An empty recordId skips deduplication and is never remembered; its file is
                // deleted right after reporting.
                if (!TextUtils.isEmpty(recordId) && processed.contains(recordId)) {
                    deleteQuietly(pending);
                    stats.duplicates++;
                    continue;
                }

                String type = record.optString("type", "");
                if ("job_start".equals(type)) {
                    logStart(analytics, record);
                } else if ("job_result".equals(type)) {
                    logResult(analytics, crashlytics, record);
                } else if ("slow_provider".equals(type)) {
                    logSlowProvider(analytics, crashlytics, record);
                } else if ("job_blocked".equals(type)) {
                    logBlocked(analytics, record);
                } else {
                    deleteQuietly(pending);
                    stats.invalid++;
                    continue;
                }

                // reported is counted before the ID is saved. If the commit fails, the file is
                // kept and a later run reports the record again.
                stats.reported++;
                if (TextUtils.isEmpty(recordId)
                        || rememberProcessedId(prefs, processed, recordId)) {
                    deleteQuietly(pending);
                }
            } catch (Throwable t) {
                Log.w(LOG_TAG, "stubjob monitor upload failed file=" + pending
                        + " error=" + t.getClass().getSimpleName(), t);
                deleteQuietly(pending);
                stats.failed++;
            }
        }
        return stats;
    }

    /**
     * Missing numeric fields are sent as -1 and missing strings as empty.
     */
    private static void logStart(FirebaseAnalytics analytics, JSONObject record) {
        String packageName = record.optString("guestPackage", "");
        Bundle params = new Bundle();
        params.putString("guest_pkg", packageName);
        params.putString("guest_role", guestRole(packageName));
        params.putString("service", record.optString("serviceName", ""));
        params.putLong("virtual_job_id", record.optLong("virtualJobId", -1L));
        params.putLong("client_job_id", record.optLong("clientJobId", -1L));
        params.putLong("user_id", record.optLong("userId", -1L));
        analytics.logEvent(EVENT_START, params);
    }

    private static void logResult(
            FirebaseAnalytics analytics,
            FirebaseCrashlytics crashlytics,
            JSONObject record) {
        String packageName = record.optString("guestPackage", "");
        // A missing bindMs reads as 0, so such a result never counts as slow.
        long bindMs = record.optLong("bindMs", 0L);
        boolean bound = record.optBoolean("bound", false);
        Bundle params = new Bundle();
        params.putString("guest_pkg", packageName);
        params.putString("guest_role", guestRole(packageName));
        params.putString("service", record.optString("serviceName", ""));
        params.putLong("virtual_job_id", record.optLong("virtualJobId", -1L));
        params.putLong("bind_ms", bindMs);
        // The boolean is sent as a long of 1 or 0.
        params.putLong("bound", bound ? 1L : 0L);
        analytics.logEvent(EVENT_RESULT, params);

        if (bindMs >= SLOW_BIND_MS) {
            crashlytics.recordException(new SlowBindReport(
                    "Slow StubJob bindService pkg=" + packageName
                            + " service=" + record.optString("serviceName", "")
                            + " virtualJobId=" + record.optLong("virtualJobId", -1L)
                            + " bound=" + bound
                            + " bindMs=" + bindMs));
        }
    }

    /**
     * No threshold is applied here: each slow_provider record yields both the Analytics event and
     * a Crashlytics non-fatal.
     */
    private static void logSlowProvider(
            FirebaseAnalytics analytics,
            FirebaseCrashlytics crashlytics,
            JSONObject record) {
        long providerMs = record.optLong("providerCallMs", 0L);
        String processName = record.optString("processName", "");
        Bundle params = new Bundle();
        params.putString("process", processName);
        params.putString("authority", record.optString("authority", ""));
        params.putLong("provider_call_ms", providerMs);
        analytics.logEvent(EVENT_SLOW_PROVIDER, params);
        crashlytics.recordException(new SlowProviderReport(
                "Slow provider init process=" + processName
                        + " authority=" + record.optString("authority", "")
                        + " providerCallMs=" + providerMs));
    }

    private static void logBlocked(FirebaseAnalytics analytics, JSONObject record) {
        String packageName = record.optString("guestPackage", "");
        Bundle params = new Bundle();
        params.putString("guest_pkg", packageName);
        params.putString("guest_role", guestRole(packageName));
        params.putString("service", record.optString("serviceName", ""));
        params.putLong("client_job_id", record.optLong("clientJobId", -1L));
        params.putString("reason", record.optString("reason", ""));
        analytics.logEvent(EVENT_BLOCKED, params);
    }

    /**
     * Exact package names are tested before the "com.google." prefix. So com.google.android.gms
     * maps to "gms", com.google.example to "google", and null or any other name to "guest".
     */
    private static String guestRole(String packageName) {
        if ("com.google.android.gms".equals(packageName)
                || "com.google.android.gsf".equals(packageName)
                || "com.android.vending".equals(packageName)) {
            return "gms";
        }
        if ("com.hottagames.nte".equals(packageName)) {
            return "nte";
        }
        if (packageName != null && packageName.startsWith("com.google.")) {
            return "google";
        }
        return "guest";
    }

    /**
     * The copy is a LinkedHashSet with the new ID added last, and entries are removed from the
     * front of its iteration order until at most 512 remain. Because the source set is a HashSet,
     * that front is not necessarily the oldest ID. The in-memory set is replaced only after commit
     * succeeds; on failure it is left unchanged and false is returned.
     */
    private static boolean rememberProcessedId(
            SharedPreferences prefs,
            Set<String> current,
            String recordId) {
        Set<String> updated = new LinkedHashSet<>(current);
        updated.add(recordId);
        while (updated.size() > MAX_PROCESSED_IDS) {
            Iterator<String> iterator = updated.iterator();
            iterator.next();
            iterator.remove();
        }
        if (!prefs.edit().putStringSet(PROCESSED_IDS_KEY, updated).commit()) {
            return false;
        }
        current.clear();
        current.addAll(updated);
        return true;
    }

    /**
     * The length check rejects empty files and files over 8192 bytes before opening. The running
     * total catches a file that grew after the check, such as an 8192-byte file that reaches 8200
     * bytes while being read. Content is decoded as UTF-8 and must be a JSON object.
     */
    private static JSONObject readRecord(File file) throws Exception {
        long fileLength = file.length();
        if (fileLength <= 0L || fileLength > MAX_RECORD_BYTES) {
            throw new InvalidRecordException("invalid record length");
        }
        try (FileInputStream input = new FileInputStream(file)) {
            // The cast cannot overflow because fileLength was just bounded by 8192.
            ByteArrayOutputStream output = new ByteArrayOutputStream((int) fileLength);
            byte[] buffer = new byte[4096];
            int read;
            int total = 0;
            while ((read = input.read(buffer)) != -1) {
                total += read;
                if (total > MAX_RECORD_BYTES) {
                    throw new InvalidRecordException("record exceeds size limit");
                }
                output.write(buffer, 0, read);
            }
            return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Compares the candidate's canonical parent with the canonical spool directory. Any exception,
     * such as an IOException while resolving paths, excludes the file.
     */
    private static boolean isSpoolChild(File spoolDirectory, File candidate) {
        try {
            File parent = spoolDirectory.getCanonicalFile();
            File child = candidate.getCanonicalFile();
            return child.getParentFile() != null && child.getParentFile().equals(parent);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * A failed delete is only logged; the file stays and can be picked up by a later run.
     */
    private static void deleteQuietly(File file) {
        if (file.exists() && !file.delete()) {
            Log.w(LOG_TAG, "unable to delete stubjob monitor file=" + file);
        }
    }

    /**
     * Null becomes "unspecified", and CR and LF become underscores so the value stays on one log
     * line. The trimmed result is then cut to 240 characters.
     */
    private static String sanitize(String value) {
        if (value == null) {
            return "unspecified";
        }
        String safe = value.replace('\n', '_').replace('\r', '_').trim();
        return safe.length() > 240 ? safe.substring(0, 240) : safe;
    }
}
