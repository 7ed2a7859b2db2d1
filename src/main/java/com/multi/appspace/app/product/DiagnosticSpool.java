/*
 * Watches spool directories and asks the matching uploader to drain one when a file ending in
 * .pending is moved into it. refresh holds LOCK, stops every existing observer, then builds new
 * ones. It watches two coverage spools in the app's own storage. For each user id and each listed
 * package whose data directory exists, it also watches two crash spools, plus an anomaly spool for
 * the GMS package only. The shared observers list is filled only from refresh while LOCK is held,
 * so each refresh replaces the watch set rather than adding to it. Each callback keeps the
 * context, Firebase handles, user id and package it was built with.
 */
package com.multi.appspace.app.product;

import android.content.Context;
import android.os.FileObserver;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.multi.appspace.runtime.os.RuntimePaths;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Registry of spool-directory FileObservers that is rebuilt on every refresh. */
final class DiagnosticSpool {
    private static final String TAG = "GuestDiagnosticSpool";
    private static final String GMS_PACKAGE = "com.google.android.gms";
    /**
     * Packages whose per-user data directories are scanned for spools; a package without a data
     * directory for a user is skipped, so only a later refresh can pick it up.
     */
    private static final List<String> TRUSTED_PACKAGES = Arrays.asList(
            GMS_PACKAGE,
            "com.google.android.gsf",
            "com.android.vending",
            "com.hottagames.nte");
    /**
     * Serializes refresh so one thread's stop-and-rebuild of observers cannot interleave with
     * another's.
     */
    private static final Object LOCK = new Object();
    /**
     * Holds the started observers so they stay referenced, because a garbage-collected
     * FileObserver stops delivering events; stopObservers empties it.
     */
    private static final List<FileObserver> observers = new ArrayList<>();

    private DiagnosticSpool() {}

    /**
     * Returns the application context when available, otherwise the given context; a null input
     * gives null.
     */
    private static Context resolveAppContext(Context context) {
        Context app = context != null ? context.getApplicationContext() : null;
        return app != null ? app : context;
    }

    /**
     * User 0 is always included, even when the users root is missing or empty. Other ids come from
     * subdirectory names that parse as non-negative integers: "10" adds 10, while "tmp" or "-1" is
     * skipped. LinkedHashSet keeps insertion order and drops a duplicate 0.
     */
    private static Set<Integer> listUserIds() {
        Set<Integer> users = new LinkedHashSet<>();
        users.add(0);
        File root = RuntimePaths.getUsersRoot();
        for (File file : listFilesSafe(root)) {
            // The canonical-parent check drops entries that resolve outside the root, such as a
            // symlink to another location.
            if (!file.isDirectory() || !isDirectChild(root, file)) continue;
            try {
                int userId = Integer.parseInt(file.getName());
                if (userId >= 0) users.add(userId);
            } catch (NumberFormatException ignored) {}
        }
        return users;
    }

    /**
     * Compares canonical paths, so symlinks and relative segments are resolved first; a child
     * without a parent, or any exception, yields false.
     */
    private static boolean isDirectChild(File root, File child) {
        try {
            return root.getCanonicalFile().equals(child.getCanonicalFile().getParentFile());
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void flushCoverageSpool(Context context, FirebaseAnalytics analytics,
                                           com.google.firebase.crashlytics.FirebaseCrashlytics crashlytics) {
        GuestCoverageUploader.scheduleDrain(context, analytics, crashlytics,
                "guest_java_coverage_spool");
    }

    /**
     * The trigger label carries the user id, so user 10 gives gms_anomaly_spool:u10.
     */
    private static void flushAnomalySpool(Context context, FirebaseAnalytics analytics,
                                          com.google.firebase.crashlytics.FirebaseCrashlytics crashlytics, int userId) {
        RuntimeAnomalyUploader.requestDrain(context, analytics, crashlytics,
                "gms_anomaly_spool:u" + userId);
    }

    /**
     * The label names both package and user, for example guest_java_spool:p:u0 for package p under
     * user 0.
     */
    private static void flushJavaSpool(Context context, com.google.firebase.crashlytics.FirebaseCrashlytics crashlytics,
                                       String packageName, int userId) {
        CrashReportDrain.drainForTrigger(context, crashlytics,
                "guest_java_spool:" + packageName + ":u" + userId);
    }

    /**
     * Listens only for MOVED_TO, so a file renamed into the directory triggers a drain but one
     * created in place does not. onChange runs on the FileObserver event thread and only for names
     * ending in .pending. Returns 1 when watching started and 0 on any failure, which lets refresh
     * count the active watchers.
     */
    private static int observeDirectory(File dir, Runnable onChange) {
        try {
            FileObserver observer = new FileObserver(dir, FileObserver.MOVED_TO) {
                @Override
                public void onEvent(int event, String path) {
                    if (path != null && path.endsWith(".pending")) onChange.run();
                }
            };
            observer.startWatching();
            // Added only after startWatching succeeds, so the list holds no observer that failed
            // to start.
            observers.add(observer);
            return 1;
        } catch (Throwable error) {
            Log.w(TAG, "Unable to observe " + dir, error);
            return 0;
        }
    }

    private static int observeCoverageSpool(Context context, FirebaseAnalytics analytics,
                                            com.google.firebase.crashlytics.FirebaseCrashlytics crashlytics, File dir) {
        // When the directory cannot be made, no watcher is registered and 0 is counted.
        if (!ensureDirectory(dir)) return 0;
        return observeDirectory(dir, () -> flushCoverageSpool(context, analytics, crashlytics));
    }

    private static int observeAnomalySpool(Context context, FirebaseAnalytics analytics,
                                           com.google.firebase.crashlytics.FirebaseCrashlytics crashlytics, int userId, File dir) {
        if (!ensureDirectory(dir)) return 0;
        return observeDirectory(dir, () -> flushAnomalySpool(context, analytics, crashlytics, userId));
    }

    private static int observeCrashSpool(Context context, com.google.firebase.crashlytics.FirebaseCrashlytics crashlytics,
                                         int userId, String packageName, File dir) {
        if (!ensureDirectory(dir)) return 0;
        return observeDirectory(dir, () -> flushJavaSpool(context, crashlytics, packageName, userId));
    }

    /**
     * Turns newlines, carriage returns and tabs into spaces so the trigger stays on one log line;
     * null becomes empty.
     */
    private static String sanitize(String value) {
        return (value == null ? "" : value).replace('\n', ' ').replace('\r', ' ').replace('\t', ' ');
    }

    /**
     * True only when dir is a directory after the optional mkdirs; a regular file at that path, or
     * any exception, gives false.
     */
    private static boolean ensureDirectory(File dir) {
        try {
            return (dir.isDirectory() || dir.mkdirs()) && dir.isDirectory();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns without touching the current observers when the context resolves to null or either
     * Firebase handle is null. Otherwise it stops all observers first, so no callback tied to
     * earlier handles keeps firing, then rebuilds them. The logged count is the number of watches
     * that actually started.
     */
    static void refresh(Context context, FirebaseAnalytics analytics,
                        com.google.firebase.crashlytics.FirebaseCrashlytics crashlytics, String trigger) {
        Context appContext = resolveAppContext(context);
        if (appContext == null || analytics == null || crashlytics == null) return;
        synchronized (LOCK) {
            stopObservers();
            int watchers = 0;
            watchers += observeCoverageSpool(appContext, analytics, crashlytics,
                    new File(appContext.getFilesDir(), "guest_java_handler_coverage_spool"));
            watchers += observeCoverageSpool(appContext, analytics, crashlytics,
                    new File(appContext.getNoBackupFilesDir(), "guest_java_handler_coverage_spool_fallback"));
            // For each user and package, the crash spool under files and its fallback under cache
            // are both watched.
            for (int userId : listUserIds()) {
                File userDir = RuntimePaths.getUserDataDir(userId);
                for (String packageName : TRUSTED_PACKAGES) {
                    File dataDir = new File(userDir, packageName);
                    // Spool subdirectories are created only under data directories that already
                    // exist for this user.
                    if (!dataDir.isDirectory()) continue;
                    watchers += observeCrashSpool(appContext, crashlytics, userId, packageName,
                            new File(new File(dataDir, "files"), "guest_java_crash_spool"));
                    watchers += observeCrashSpool(appContext, crashlytics, userId, packageName,
                            new File(new File(dataDir, "cache"), "guest_java_crash_spool_fallback"));
                    if (GMS_PACKAGE.equals(packageName)) {
                        watchers += observeAnomalySpool(appContext, analytics, crashlytics, userId,
                                new File(new File(dataDir, "files"), "guest_runtime_anomaly_spool"));
                    }
                }
            }
            Log.i(TAG, "refreshed reason=" + sanitize(trigger) + " observers=" + watchers);
        }
    }

    /**
     * A null directory, a non-directory or an I/O failure all give an empty array, so callers can
     * iterate without null checks.
     */
    private static File[] listFilesSafe(File dir) {
        try {
            File[] files = dir != null ? dir.listFiles() : null;
            return files != null ? files : new File[0];
        } catch (Throwable ignored) {
            return new File[0];
        }
    }

    /**
     * Stops each observer separately, so one failing stopWatching does not leave the rest running;
     * the caller holds LOCK.
     */
    private static void stopObservers() {
        for (FileObserver observer : observers) {
            try { observer.stopWatching(); } catch (Throwable ignored) {}
        }
        observers.clear();
    }
}
