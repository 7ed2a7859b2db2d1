/*
 * Drains anomaly report files named *.pending and forwards each one to the local diagnostics
 * archive, Firebase Analytics and Crashlytics, then deletes it. Files come from the runtime
 * store's spool directories and from the GMS guest spool of each virtual user. uploadPending runs
 * a single pass and lets only one pass run at a time. requestDrain runs passes on a background
 * executor and folds repeated requests into extra passes. installSpoolObservers calls requestDrain
 * whenever a .pending file is moved into a watched spool. Each accepted report id is stored in
 * SharedPreferences so repeats are dropped. A failed attempt is written back into the file as
 * attemptCount, and files that reach MAX_ATTEMPTS are skipped.
 */
package com.multi.appspace.app.product;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.FileObserver;
import android.text.TextUtils;
import android.util.AtomicFile;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.multi.appspace.runtime.client.diagnostics.AnomalyReport;
import com.multi.appspace.runtime.client.diagnostics.RuntimeAnomalyStore;
import com.multi.appspace.runtime.os.RuntimeRootHolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public final class RuntimeAnomalyUploader {
    private static final String TAG = "RuntimeAnomalyUpload";
    private static final String PREFS_NAME = "runtime_anomaly_upload";
    private static final String PROCESSED_IDS_KEY = "processed_ids";
    private static final String ANOMALY_EVENT_NAME = "runtime_anomaly";
    private static final String GMS_PACKAGE = "com.google.android.gms";
    private static final String GMS_PROCESS_ROLE = "GMS";
    private static final String GUEST_FILES_BACKEND = "GUEST_FILES";
    /**
     * Per-pass bounds: files scanned, ids kept for duplicate checks, files handled per pass,
     * attempts per file, and allowed clock skew (one day in ms).
     */
    private static final int MAX_SCANNED_FILES = 512;
    private static final int MAX_PROCESSED_IDS = 512;
    private static final int MAX_BATCH_SIZE = 128;
    private static final int MAX_ATTEMPTS = 2;
    private static final long MAX_FUTURE_SKEW_MS = 86400000L;
    /**
     * Process-wide flags shared between direct callers, the drain worker and the observer
     * callbacks.
     */
    private static final AtomicBoolean uploadRunning = new AtomicBoolean(false);
    private static final AtomicBoolean drainScheduled = new AtomicBoolean(false);
    private static final AtomicBoolean rescanRequested = new AtomicBoolean(false);
    private static final AtomicReference<String> lastTrigger = new AtomicReference<>("");
    private static final AtomicBoolean observersInstalled = new AtomicBoolean(false);
    /**
     * Holds each started observer so it stays reachable and keeps watching for the life of the
     * process.
     */
    private static final List<FileObserver> spoolObservers = new ArrayList<>();

    private RuntimeAnomalyUploader() {
    }

    /**
     * Returns the application context when one exists, or else the context passed in; a null input
     * stays null.
     */
    private static Context toApplicationContext(Context context) {
        Context appContext = context == null ? null : context.getApplicationContext();
        return appContext == null ? context : appContext;
    }

    /**
     * Any null argument gives an "unavailable" result. A second caller during a running pass gets
     * "alreadyRunning" at once, without waiting. The finally block clears the flag even if
     * processing throws.
     */
    public static UploadStats uploadPending(Context context, FirebaseAnalytics analytics, FirebaseCrashlytics crashReporter) {
        if (context == null || analytics == null || crashReporter == null) {
            return UploadStats.unavailableResult();
        }
        if (!uploadRunning.compareAndSet(false, true)) {
            return UploadStats.alreadyRunningResult();
        }
        try {
            return processPendingFiles(toApplicationContext(context), analytics, crashReporter);
        } finally {
            uploadRunning.set(false);
        }
    }

    /**
     * The compareAndSet makes installation run once per process. The flag stays set even when no
     * directory could be watched, so later calls install nothing.
     */
    public static void installSpoolObservers(Context context, FirebaseAnalytics analytics, FirebaseCrashlytics crashReporter) {
        Context appContext = toApplicationContext(context);
        if (appContext == null || analytics == null || crashReporter == null
                || !observersInstalled.compareAndSet(false, true)) {
            return;
        }
        int installed = 0;
        for (File dir : RuntimeAnomalyStore.listSpoolDirs(appContext)) {
            try {
                if ((dir.exists() || dir.mkdirs()) && dir.isDirectory()) {
                    // Pending files are moved into the spool once fully written.
                    FileObserver observer = new FileObserver(dir, FileObserver.MOVED_TO) {
                        @Override
                        public void onEvent(int event, String path) {
                            if (path != null && path.endsWith(".pending")) {
                                requestDrain(appContext, analytics, crashReporter,
                                        "spool_observer:" + dir.getName());
                            }
                        }
                    };
                    observer.startWatching();
                    spoolObservers.add(observer);
                    installed++;
                }
            } catch (Throwable error) {
                Log.w(TAG, "Unable to observe anomaly spool " + dir, error);
            }
        }
        Log.i(TAG, "spool observers installed=" + installed);
    }

    /**
     * Requests a background drain of the spools; requests arriving while a drain runs
     * are coalesced into another pass of the running drain.
     */
    public static void requestDrain(Context context,
                                    FirebaseAnalytics analytics,
                                    FirebaseCrashlytics reporter,
                                    String trigger) {
        Context appContext = toApplicationContext(context);
        // Only the most recent trigger label is kept; earlier labels from requests that were
        // folded in are overwritten.
        lastTrigger.set(truncateForLog(trigger));
        // The rescan flag is set before the scheduling check, so a worker that is already looping
        // sees this request on its next loop test.
        rescanRequested.set(true);
        if (!drainScheduled.compareAndSet(false, true)) {
            return;
        }
        // Each pass clears rescanRequested before running, so a request arriving during a pass
        // causes exactly one more pass.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            try {
                while (rescanRequested.getAndSet(false)) {
                    String drainTrigger = lastTrigger.get();
                    // This can return an alreadyRunning result if a direct uploadPending call is
                    // running at the same moment; that result is still audited and logged.
                    UploadStats stats = uploadPending(appContext, analytics, reporter);
                    DiagnosticsAudit.recordDrainStatus(appContext, drainTrigger, stats.toSummary());
                    Log.i(TAG, "background drain trigger=" + drainTrigger + " " + stats.toSummary());
                }
            } finally {
                // A request that arrives after the loop's last check but before this reset loses
                // the compareAndSet, so the recheck schedules a new drain for it instead of
                // dropping it.
                drainScheduled.set(false);
                if (rescanRequested.get()) {
                    requestDrain(appContext, analytics, reporter, lastTrigger.get());
                }
            }
        });
    }

    private static UploadStats processPendingFiles(Context context,
                                                   FirebaseAnalytics analytics,
                                                   FirebaseCrashlytics crashReporter) {
        UploadStats stats = new UploadStats();
        List<PendingFile> pendingFiles = collectPendingFiles(context, stats);
        // Oldest files by modification time go first, and only 128 are handled per pass; the rest
        // wait for later passes. The 512-file scan cap is applied before this sort, so the oldest
        // files overall are not guaranteed to be in the batch.
        pendingFiles.sort(Comparator.comparingLong(RuntimeAnomalyUploader::lastModifiedOf));
        if (pendingFiles.size() > MAX_BATCH_SIZE) {
            pendingFiles = new ArrayList<>(pendingFiles.subList(0, MAX_BATCH_SIZE));
        }

        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The set returned by getStringSet must not be modified, so a copy is used and updated
        // only through markProcessed.
        Set<String> processed = new HashSet<>(
                preferences.getStringSet(PROCESSED_IDS_KEY, Collections.emptySet()));

        for (PendingFile pendingFile : pendingFiles) {
            stats.examined++;
            if (pendingFile.fromGmsSpool) {
                stats.gmsExamined++;
            }
            try {
                JSONObject json = readJsonObject(pendingFile.file);
                // Validation runs on the file's own content, before addGuestFields adds the guest
                // package and the user id taken from the directory name.
                validateEnvelope(json, pendingFile);
                if (pendingFile.fromGmsSpool) {
                    addGuestFields(json, pendingFile);
                }
                String anomalyId = json.getString("anomalyId");
                // A report whose id was already accepted is deleted without being sent again.
                if (processed.contains(anomalyId)) {
                    deleteQuietly(pendingFile.file);
                    stats.duplicates++;
                    continue;
                }
                int attemptCount = json.optInt("attemptCount", 0);
                // Files at the limit are neither sent nor deleted; they stay in the spool and
                // count as retryExhausted on every later pass.
                if (attemptCount >= MAX_ATTEMPTS) {
                    stats.retryExhausted++;
                    continue;
                }
                // If archiving fails, attemptCount is raised in the file itself. Starting from 0,
                // a first failure writes 1, a second writes 2, and the next pass skips the file.
                if (!DiagnosticsAudit.archiveReport(context, json, pendingFile.file)) {
                    stats.archiveFailed++;
                    writeAttemptCount(pendingFile.file, json, attemptCount + 1);
                    stats.failed++;
                    if (pendingFile.fromGmsSpool) {
                        stats.gmsFailed++;
                    }
                    continue;
                }
                stats.archived++;
                Bundle eventBundle = new Bundle();
                // Event values are cut down to lowercase letters, digits, '.', '_' and '-', so
                // free text from the report can't reach Analytics as is.
                eventBundle.putString("code", sanitizeToken(json.optString("anomalyCode", "")));
                eventBundle.putString("severity", sanitizeToken(json.optString("severity", "")));
                eventBundle.putString("process_role", sanitizeToken(json.optString("processRole", "")));
                eventBundle.putLong("sdk", json.optLong("sdkInt", 0L));
                analytics.logEvent(ANOMALY_EVENT_NAME, eventBundle);
                // Validation already limits severity to four values, so the "ERROR" default is not
                // used in practice; only INFO skips the non-fatal report.
                String severity = json.optString("severity", "ERROR");
                if (!"INFO".equals(severity)) {
                    crashReporter.recordException(AnomalyException.fromJson(json));
                    stats.nonfatals++;
                }
                // If the id can't be saved, the event and non-fatal have already been sent. The
                // file is kept with a higher attemptCount, so a later pass will archive and send
                // it again.
                if (!markProcessed(preferences, processed, anomalyId)) {
                    writeAttemptCount(pendingFile.file, json, attemptCount + 1);
                    stats.failed++;
                    if (pendingFile.fromGmsSpool) {
                        stats.gmsFailed++;
                    }
                    continue;
                }
                deleteQuietly(pendingFile.file);
                stats.reported++;
                if (pendingFile.fromGmsSpool) {
                    stats.gmsReported++;
                }
                Log.i(TAG, "accepted anomaly id=" + anomalyId
                        + " code=" + json.optString("anomalyCode", "")
                        + " severity=" + severity
                        + " role=" + json.optString("processRole", ""));
            } catch (InvalidAnomalyException invalid) {
                Log.w(TAG, "discarding invalid anomaly file=" + pendingFile.file
                        + " error=" + invalid.getMessage());
                deleteQuietly(pendingFile.file);
                stats.invalid++;
                if (pendingFile.fromGmsSpool) {
                    stats.gmsInvalid++;
                }
            } catch (Throwable error) {
                Log.w(TAG, "anomaly upload failed file=" + pendingFile.file
                        + " error=" + error.getClass().getSimpleName(), error);
                recordFailedAttempt(pendingFile.file);
                stats.failed++;
                if (pendingFile.fromGmsSpool) {
                    stats.gmsFailed++;
                }
            }
        }
        return stats;
    }

    /**
     * Only regular *.pending files whose canonical parent is the spool itself are taken. On
     * reaching the scan cap the method returns at once, so guest spools are not scanned and
     * gmsDiscovered stays 0 for that pass.
     */
    private static List<PendingFile> collectPendingFiles(Context context, UploadStats stats) {
        List<PendingFile> files = new ArrayList<>();
        for (File spoolDir : RuntimeAnomalyStore.listSpoolDirs(context)) {
            for (File file : listFilesSafe(spoolDir)) {
                if (files.size() >= MAX_SCANNED_FILES) {
                    stats.scanTruncated = true;
                    stats.discovered = files.size();
                    return files;
                }
                if (file.isFile()
                        && file.getName().endsWith(".pending")
                        && isDirectChild(spoolDir, file)) {
                    files.add(PendingFile.plainPending(file));
                }
            }
        }
        collectGuestPendingFiles(files, stats);
        stats.discovered = files.size();
        for (PendingFile file : files) {
            if (file.fromGmsSpool) {
                stats.gmsDiscovered++;
            }
        }
        return files;
    }

    // Scans <root>/<userId>/com.google.android.gms/files/guest_runtime_anomaly_spool of every virtual user.
    private static void collectGuestPendingFiles(List<PendingFile> files, UploadStats stats) {
        File usersRoot = RuntimeRootHolder.getUserDataRoot();
        for (File uidDir : listFilesSafe(usersRoot)) {
            if (files.size() >= MAX_SCANNED_FILES) {
                stats.scanTruncated = true;
                return;
            }
            // Only directories whose names parse as non-negative decimal integers count as users;
            // names like "abc" or "-1" map to -1 and are skipped.
            int userId = parseSlotIndex(uidDir.getName());
            // The canonical-path checks at each level skip entries that resolve to somewhere
            // outside the expected parent.
            if (userId < 0 || !uidDir.isDirectory() || !isDirectChild(usersRoot, uidDir)) {
                continue;
            }
            File gmsDir = new File(uidDir, GMS_PACKAGE);
            if (!gmsDir.isDirectory() || !isDirectChild(uidDir, gmsDir)) {
                continue;
            }
            File spoolDir = new File(new File(gmsDir, "files"), "guest_runtime_anomaly_spool");
            for (File file : listFilesSafe(spoolDir)) {
                if (files.size() >= MAX_SCANNED_FILES) {
                    stats.scanTruncated = true;
                    return;
                }
                if (file.isFile()
                        && file.getName().endsWith(".pending")
                        && isDirectChild(spoolDir, file)) {
                    files.add(PendingFile.gmsPending(file, userId));
                }
            }
        }
    }

    /**
     * The new id is added last. While the set has more than 512 ids, the first id in iteration
     * order is removed. Older ids come from a HashSet copy, so which one goes first follows hash
     * order, not age. The in-memory set changes only after commit() reports the write succeeded.
     */
    private static boolean markProcessed(SharedPreferences preferences,
                                         Set<String> processed,
                                         String anomalyId) {
        LinkedHashSet<String> next = new LinkedHashSet<>(processed);
        next.add(anomalyId);
        while (next.size() > MAX_PROCESSED_IDS) {
            Iterator<String> iterator = next.iterator();
            iterator.next();
            iterator.remove();
        }
        if (!preferences.edit().putStringSet(PROCESSED_IDS_KEY, next).commit()) {
            return false;
        }
        processed.clear();
        processed.addAll(next);
        return true;
    }

    /**
     * Each check throws InvalidAnomalyException, which the caller handles by deleting the file.
     * The magic and schema checks come first, so foreign files are rejected before their fields
     * are read.
     */
    private static void validateEnvelope(JSONObject json, PendingFile pendingFile)
            throws Exception {
        if (!AnomalyReport.MAGIC.equals(json.optString("magic", ""))) {
            throw new InvalidAnomalyException("magic mismatch");
        }
        if (json.optInt("schemaVersion", -1) != AnomalyReport.SCHEMA_VERSION) {
            throw new InvalidAnomalyException("schema mismatch");
        }
        String anomalyId = json.optString("anomalyId", "");
        String anomalyCode = json.optString("anomalyCode", "");
        if (TextUtils.isEmpty(anomalyId) || TextUtils.isEmpty(anomalyCode)
                || anomalyId.length() > 256 || anomalyCode.length() > 160) {
            throw new InvalidAnomalyException("identity invalid");
        }
        // The pattern also limits the code to 3 to 120 chars, tighter than the 160-char bound
        // above.
        if (!anomalyCode.matches("[a-z0-9._-]{3,120}")) {
            throw new InvalidAnomalyException("anomaly code invalid");
        }
        String severity = json.optString("severity", "");
        if (!"INFO".equals(severity) && !"WARNING".equals(severity)
                && !"ERROR".equals(severity) && !"CRITICAL".equals(severity)) {
            throw new InvalidAnomalyException("severity invalid");
        }
        long now = System.currentTimeMillis();
        long timestamp = json.optLong("timestampMs", 0L);
        // Accepts timestamps up to 7 days (MAX_AGE_MS) behind and 1 day (MAX_FUTURE_SKEW_MS)
        // ahead of this device's clock; 0 or a missing field is rejected.
        if (timestamp <= 0L || now - timestamp > AnomalyReport.MAX_AGE_MS
                || timestamp - now > MAX_FUTURE_SKEW_MS) {
            throw new InvalidAnomalyException("timestamp invalid");
        }
        // The length is checked again here because readJsonObject read the file earlier, and it
        // may have changed since.
        if (pendingFile.file.length() <= 0L
                || pendingFile.file.length() > AnomalyReport.MAX_PAYLOAD_BYTES) {
            throw new InvalidAnomalyException("length invalid");
        }
        if (!pendingFile.fromGmsSpool) {
            return;
        }
        validateGmsFields(json);
    }

    /**
     * GMS reports must carry fixed package, role and backend values, and a code starting with
     * "gms.". They also need a process identity with vpid above 0 and vuid 0 or more; missing
     * values default to -1 and fail. A context object is required too.
     */
    private static void validateGmsFields(JSONObject json) throws Exception {
        if (!GMS_PACKAGE.equals(json.optString("guestPackage", ""))) {
            throw new InvalidAnomalyException("gms package mismatch");
        }
        if (!GMS_PROCESS_ROLE.equals(json.optString("processRole", ""))) {
            throw new InvalidAnomalyException("gms role mismatch");
        }
        if (!GUEST_FILES_BACKEND.equals(json.optString("storageBackend", ""))) {
            throw new InvalidAnomalyException("gms storage mismatch");
        }
        if (!json.optString("anomalyCode", "").startsWith("gms.")) {
            throw new InvalidAnomalyException("gms code prefix mismatch");
        }
        // flowId is optional, but if present it must be exactly 64 lowercase hex chars.
        String flowId = json.optString("flowId", "");
        if (!TextUtils.isEmpty(flowId) && !flowId.matches("[a-f0-9]{64}")) {
            throw new InvalidAnomalyException("gms flow id invalid");
        }
        if (TextUtils.isEmpty(json.optString("guestProcess", ""))
                || TextUtils.isEmpty(json.optString("physicalProcess", ""))
                || json.optInt("vpid", -1) <= 0
                || json.optInt("vuid", -1) < 0) {
            throw new InvalidAnomalyException("gms process identity invalid");
        }
        JSONObject context = json.optJSONObject("context");
        if (context == null) {
            throw new InvalidAnomalyException("gms context missing");
        }
        // Context keys must come from this fixed list. Only string values are length-checked;
        // numbers and nested values pass unchecked.
        Set<String> allowed = new HashSet<>();
        Collections.addAll(allowed,
                "stage", "route", "operation", "result", "networkType",
                "failingHost", "errorCode", "httpStatus", "durationMs");
        Iterator<String> keys = context.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!allowed.contains(key)) {
                throw new InvalidAnomalyException("gms context key invalid");
            }
            Object value = context.opt(key);
            if (value instanceof String
                    && ((String) value).length() > 4096) {
                throw new InvalidAnomalyException("gms context value too long");
            }
        }
        String route = context.optString("route", "");
        // A route holding '?', '#' or '@' is rejected, since such text marks a query, fragment or
        // user-info part.
        if (route.indexOf('?') >= 0 || route.indexOf('#') >= 0 || route.indexOf('@') >= 0) {
            throw new InvalidAnomalyException("gms route contains private material");
        }
        String failingHost = context.optString("failingHost", "");
        // An empty host is allowed. Otherwise only lowercase letters, digits, '.', '-', ':' and
        // brackets are accepted, which covers names, IPv4 and bracketed IPv6 with a port.
        if (!TextUtils.isEmpty(failingHost)
                && !failingHost.matches("[a-z0-9.\\-:\\[\\]]{1,512}")) {
            throw new InvalidAnomalyException("gms host invalid");
        }
    }

    /**
     * The user id comes from the spool's directory path and replaces any userId in the payload.
     * These fields also go into the file if writeAttemptCount rewrites it later.
     */
    private static void addGuestFields(JSONObject json, PendingFile pendingFile)
            throws Exception {
        json.put("guestPackage", GMS_PACKAGE);
        json.put("userId", pendingFile.userId);
    }

    /**
     * Any parse failure or negative value returns -1, which callers treat as "not a user
     * directory".
     */
    private static int parseSlotIndex(String name) {
        try {
            int value = Integer.parseInt(name);
            return value >= 0 ? value : -1;
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * Canonical paths resolve "..", and symlinks on the device, before the comparison. Any I/O
     * error counts as "not a direct child".
     */
    private static boolean isDirectChild(File parent, File child) {
        try {
            return parent.getCanonicalFile().equals(child.getCanonicalFile().getParentFile());
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * File.lastModified() returns 0 for a file that has vanished, so such entries sort first and
     * then fail when read.
     */
    private static long lastModifiedOf(PendingFile pendingFile) {
        return pendingFile.file.lastModified();
    }

    /**
     * The length is checked before opening the file. Bytes are then counted as they are read, so a
     * file that grows after that check still can't exceed MAX_PAYLOAD_BYTES. Malformed JSON
     * becomes InvalidAnomalyException, so the caller deletes the file instead of retrying.
     */
    private static JSONObject readJsonObject(File file) throws Exception {
        long length = file.length();
        if (length <= 0L || length > AnomalyReport.MAX_PAYLOAD_BYTES) {
            throw new InvalidAnomalyException("length invalid");
        }
        try (FileInputStream inputStream = new FileInputStream(file);
             ByteArrayOutputStream outputStream = new ByteArrayOutputStream((int) length)) {
            byte[] buffer = new byte[4096];
            int total = 0;
            while (true) {
                int read = inputStream.read(buffer);
                if (read == -1) {
                    try {
                        return new JSONObject(new String(outputStream.toByteArray(), StandardCharsets.UTF_8));
                    } catch (JSONException malformed) {
                        throw new InvalidAnomalyException("json invalid");
                    }
                }
                total += read;
                if (total > AnomalyReport.MAX_PAYLOAD_BYTES) {
                    throw new InvalidAnomalyException("payload exceeds limit");
                }
                outputStream.write(buffer, 0, read);
            }
        }
    }

    /**
     * This changes json in memory as well as on disk. AtomicFile writes a new copy and swaps it in
     * only at finishWrite, after an fsync. Setting the stream to null after finishWrite stops the
     * finally block from calling failWrite on a completed write.
     */
    private static void writeAttemptCount(File file, JSONObject json, int attemptCount)
            throws Exception {
        json.put("attemptCount", attemptCount);
        byte[] payload = json.toString().getBytes(StandardCharsets.UTF_8);
        if (payload.length <= 0 || payload.length > AnomalyReport.MAX_PAYLOAD_BYTES) {
            throw new InvalidAnomalyException("attempt payload invalid");
        }
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream outputStream = null;
        try {
            outputStream = atomicFile.startWrite();
            outputStream.write(payload);
            outputStream.flush();
            outputStream.getFD().sync();
            atomicFile.finishWrite(outputStream);
            outputStream = null;
        } finally {
            if (outputStream != null) {
                atomicFile.failWrite(outputStream);
            }
        }
    }

    /**
     * Any error, including unreadable or invalid JSON, is ignored, so the attempt count may stay
     * unchanged.
     */
    private static void recordFailedAttempt(File file) {
        try {
            JSONObject json = readJsonObject(file);
            writeAttemptCount(file, json, json.optInt("attemptCount", 0) + 1);
        } catch (Throwable ignored) {
        }
    }

    /**
     * A failed delete is only logged; the file stays and will be found again on the next scan.
     */
    private static void deleteQuietly(File file) {
        if (file != null && file.exists() && !file.delete()) {
            Log.w(TAG, "unable to delete " + file);
        }
    }

    /**
     * A null directory, a missing or non-directory path, or an I/O error all give an empty array,
     * so callers loop without extra checks.
     */
    private static File[] listFilesSafe(File dir) {
        try {
            File[] files = dir == null ? null : dir.listFiles();
            return files != null ? files : new File[0];
        } catch (Throwable ignored) {
            return new File[0];
        }
    }

    /**
     * Control characters are replaced first, then the text is cut to 256 chars and lowercased.
     * Only [a-z0-9._-] is kept, up to 100 chars; e.g. "Net Error!" becomes "neterror".
     */
    private static String sanitizeToken(String value) {
        String safeValue = truncateForLog(value).toLowerCase(Locale.US);
        StringBuilder sanitized = new StringBuilder(Math.min(safeValue.length(), 100));
        for (int index = 0; index < safeValue.length() && sanitized.length() < 100; index++) {
            char character = safeValue.charAt(index);
            if ((character >= 'a' && character <= 'z')
                    || (character >= '0' && character <= '9')
                    || character == '.' || character == '_' || character == '-') {
                sanitized.append(character);
            }
        }
        return sanitized.toString();
    }

    /**
     * Null becomes "", and newlines and tabs become spaces so a value can't break log lines; the
     * result is at most 256 chars.
     */
    private static String truncateForLog(String value) {
        String safeValue = value == null ? "" : value;
        safeValue = safeValue.replace('\n', ' ').replace('\r', ' ').replace('\t', ' ');
        return safeValue.length() > 256 ? safeValue.substring(0, 256) : safeValue;
    }

    /**
     * Counters for one pass, filled in by processPendingFiles on its calling thread. The gms*
     * fields count only the GMS-spool subset, and failed includes each archiveFailed case.
     */
    public static final class UploadStats {
        int discovered;
        int examined;
        int reported;
        int nonfatals;
        int archived;
        int archiveFailed;
        int duplicates;
        int invalid;
        int failed;
        int retryExhausted;
        int gmsDiscovered;
        int gmsExamined;
        int gmsReported;
        int gmsInvalid;
        int gmsFailed;
        /**
         * scanTruncated is set when the 512-file scan cap stopped discovery; unavailable and
         * alreadyRunning mark passes that never ran.
         */
        boolean scanTruncated;
        boolean unavailable;
        boolean alreadyRunning;

        static UploadStats unavailableResult() {
            UploadStats stats = new UploadStats();
            stats.unavailable = true;
            return stats;
        }

        static UploadStats alreadyRunningResult() {
            UploadStats stats = new UploadStats();
            stats.alreadyRunning = true;
            return stats;
        }

        public String toSummary() {
            return "discovered=" + discovered
                    + " examined=" + examined
                    + " reported=" + reported
                    + " nonfatals=" + nonfatals
                    + " archived=" + archived
                    + " archiveFailed=" + archiveFailed
                    + " duplicates=" + duplicates
                    + " invalid=" + invalid
                    + " failed=" + failed
                    + " retryExhausted=" + retryExhausted
                    + " gmsDiscovered=" + gmsDiscovered
                    + " gmsExamined=" + gmsExamined
                    + " gmsReported=" + gmsReported
                    + " gmsInvalid=" + gmsInvalid
                    + " gmsFailed=" + gmsFailed
                    + " scanTruncated=" + scanTruncated
                    + " unavailable=" + unavailable
                    + " alreadyRunning=" + alreadyRunning;
        }
    }

    /**
     * A discovered spool file and where it came from; userId is -1 for files from the runtime
     * store's own spools.
     */
    private static final class PendingFile {
        final File file;
        final boolean fromGmsSpool;
        final int userId;

        private PendingFile(File file, boolean fromGmsSpool, int userId) {
            this.file = file;
            this.fromGmsSpool = fromGmsSpool;
            this.userId = userId;
        }

        static PendingFile plainPending(File file) {
            return new PendingFile(file, false, -1);
        }

        static PendingFile gmsPending(File file, int userId) {
            return new PendingFile(file, true, userId);
        }
    }

    /**
     * Marks a report as permanently invalid, so it is deleted; other exceptions lead to a retry
     * instead.
     */
    private static final class InvalidAnomalyException extends Exception {
        InvalidAnomalyException(String message) {
            super(message);
        }
    }
}
