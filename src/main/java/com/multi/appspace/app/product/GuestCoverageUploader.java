/*
 * Scans two spool directories for .pending coverage reports, oldest first and capped per run, and
 * passes each one through a chain of checks before upload. drainOnce is guarded by a shared atomic
 * flag, so at most one drain runs per process at a time; scheduleDrain runs it on a background
 * pool and logs the tally. Each file is parsed into a CoverageReport and checked for age, clock
 * skew, duplicate id and retry count. It is then logged as an analytics event and, where needed,
 * recorded as a non-fatal. Its id is committed to shared preferences before the file is deleted.
 * On failure the file is rewritten atomically with a higher attemptCount, so later runs can give
 * up on it.
 */
package com.multi.appspace.app.product;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.system.Os;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Drains the local spool of guest-Java handler coverage reports.  Each valid
 * report is logged as an analytics event, failing coverage is additionally
 * reported as a non-fatal, and processed report ids are persisted so that a
 * report is not uploaded twice.
 */
public final class GuestCoverageUploader {
    private static final String LOG_TAG = "VaJavaCoverageUpload";
    private static final String COVERAGE_SPOOL_NAME = "guest_java_handler_coverage";
    private static final String PREFS_NAME = "guest_java_handler_coverage_upload";
    private static final String PROCESSED_IDS_KEY = "processed_ids";
    /**
     * Cap on remembered ids; once exceeded, markProcessed drops entries from the front of the set
     * so the preference value stays bounded.
     */
    private static final int MAX_PROCESSED_IDS = 512;
    /**
     * Files beyond this count are left on disk for a later run, and the result is marked
     * truncated.
     */
    private static final int MAX_FILES_PER_RUN = 192;
    /**
     * A report whose stored attemptCount has reached this value is skipped without upload and
     * stays until the file-age check deletes it.
     */
    private static final int MAX_ATTEMPTS = 3;
    /**
     * 24 hours in milliseconds; a report timestamp more than this ahead of the current time is
     * treated like an expired one.
     */
    private static final long MAX_CLOCK_SKEW_MS = 24L * 60L * 60L * 1000L;
    /**
     * Process-wide single-flight flag claimed by drainOnce; a caller that finds it set gets an
     * alreadyRunning result instead of draining concurrently.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean();
    /**
     * Allowed values for the stage field; any other value makes parse reject the report as
     * invalid.
     */
    private static final Set<String> VALID_STAGES = new HashSet<>(Arrays.asList(
            "BIND_APPLICATION", "BEFORE_APPLICATION_CREATE", "AFTER_APPLICATION_CREATE"));
    /**
     * Allowed installResult values; DEGRADED, STORAGE_UNAVAILABLE and UNSUPPORTED also make
     * isReportable return true.
     */
    private static final Set<String> VALID_INSTALL_RESULTS = new HashSet<>(Arrays.asList(
            "ACTIVE_REFLECTION",
            "ACTIVE_BYPASS",
            "REPLACED_RECOVERED",
            "DEGRADED",
            "STORAGE_UNAVAILABLE",
            "UNSUPPORTED"));
    /**
     * Allowed coverageStoreResult values; anything but READY makes isReportable return true.
     */
    private static final Set<String> VALID_STORE_RESULTS = new HashSet<>(Arrays.asList(
            "READY", "STORAGE_DEGRADED", "FAILED"));

    private GuestCoverageUploader() {
    }

    /**
     * Per-run tally returned by drainOnce; drainSpool fills the counters and summary renders them
     * for logging. The gms counters cover only reports whose guest package maps to role gms.
     */
    public static final class UploadResult {
        int discovered;
        /**
         * Files collected after truncation, not the total found on disk.
         */
        int examined;
        int reported;
        int failureNonfatals;
        int duplicates;
        int expired;
        int invalid;
        int failed;
        int retryExhausted;
        /**
         * Incremented only after a report parses, so files from these packages removed by the
         * modification-time check or rejected as invalid are not counted.
         */
        int gmsExamined;
        int gmsReported;
        int gmsFailureNonfatals;
        boolean truncated;
        boolean unavailable;
        boolean alreadyRunning;

        static UploadResult forAlreadyRunning() {
            UploadResult result = new UploadResult();
            result.alreadyRunning = true;
            return result;
        }

        static UploadResult forUnavailable() {
            UploadResult result = new UploadResult();
            result.unavailable = true;
            return result;
        }

        public String summary() {
            return "discovered=" + discovered
                    + " examined=" + examined
                    + " reported=" + reported
                    + " failureNonfatals=" + failureNonfatals
                    + " duplicates=" + duplicates
                    + " expired=" + expired
                    + " invalid=" + invalid
                    + " failed=" + failed
                    + " retryExhausted=" + retryExhausted
                    + " gmsExamined=" + gmsExamined
                    + " gmsReported=" + gmsReported
                    + " gmsFailureNonfatals=" + gmsFailureNonfatals
                    + " truncated=" + truncated
                    + " unavailable=" + unavailable
                    + " alreadyRunning=" + alreadyRunning;
        }
    }

    /**
     * Returns immediately and runs drainOnce on the shared AsyncTask pool; the result is only
     * written to the log.
     */
    public static void scheduleDrain(
            Context context,
            FirebaseAnalytics firebaseAnalytics,
            com.google.firebase.crashlytics.FirebaseCrashlytics crashlytics,
            String reason
    ) {
        // Keeps the application context for the background task when one exists, rather than the
        // caller's context.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The reason only appears in the completion log line, so it is flattened to one line and
        // capped first.
        String safeReason = clampText(reason);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() ->
                drainAndLog(appContext, firebaseAnalytics, crashlytics, safeReason));
    }

    private static void drainAndLog(
            Context context,
            FirebaseAnalytics firebaseAnalytics,
            com.google.firebase.crashlytics.FirebaseCrashlytics crashlytics,
            String reason
    ) {
        UploadResult result = drainOnce(context, firebaseAnalytics, crashlytics);
        Log.i(LOG_TAG, "coverage drain trigger=" + reason + " completed " + result.summary());
    }

    /**
     * Synchronous drain: returns unavailable when any dependency is null, alreadyRunning when
     * another drain holds the flag, and otherwise the full tally.
     */
    public static UploadResult drainOnce(
            Context context,
            FirebaseAnalytics firebaseAnalytics,
            com.google.firebase.crashlytics.FirebaseCrashlytics crashlytics
    ) {
        if (context == null || firebaseAnalytics == null || crashlytics == null) {
            return UploadResult.forUnavailable();
        }
        // compareAndSet claims the flag atomically; the finally block releases it even if draining
        // throws, so a failed run does not block later ones.
        if (!RUNNING.compareAndSet(false, true)) return UploadResult.forAlreadyRunning();
        try {
            return drainSpool(context, firebaseAnalytics, crashlytics);
        } finally {
            RUNNING.set(false);
        }
    }

    private static UploadResult drainSpool(
            Context context,
            FirebaseAnalytics firebaseAnalytics,
            com.google.firebase.crashlytics.FirebaseCrashlytics crashlytics
    ) {
        UploadResult result = new UploadResult();
        List<File> files = new ArrayList<>();
        // The primary spool is under filesDir and the fallback is under the no-backup directory;
        // both are merged into one list.
        collectSpoolFiles(files, new File(context.getFilesDir(), COVERAGE_SPOOL_NAME + "_spool"));
        collectSpoolFiles(
                files,
                new File(context.getNoBackupFilesDir(), COVERAGE_SPOOL_NAME + "_spool_fallback"));
        // Sorting by last-modified time in ascending order means that when more than 192 files
        // exist, the oldest 192 are processed this run and newer ones wait.
        Collections.sort(files, Comparator.comparingLong(File::lastModified));
        if (files.size() > MAX_FILES_PER_RUN) {
            files = new ArrayList<>(files.subList(0, MAX_FILES_PER_RUN));
            result.truncated = true;
        }
        result.discovered = files.size();
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Copied into a mutable set because the set SharedPreferences returns must not be
        // modified; markProcessed keeps this copy equal to what was last committed.
        Set<String> processed = new HashSet<>(prefs.getStringSet(PROCESSED_IDS_KEY, Collections.emptySet()));
        for (File file : files) {
            // Each examined file normally ends in one counter: expired, duplicates,
            // retryExhausted, invalid, failed or reported.
            result.examined++;
            JSONObject json = null;
            boolean gmsRelated = false;
            try {
                long nowMs = System.currentTimeMillis();
                // The first age check uses the file's modification time, before reading it; 7 days
                // is 604,800,000 ms. A lastModified of 0 means the time is unknown, so such files
                // fall through to the timestamp check inside the report.
                if (file.lastModified() > 0L && nowMs - file.lastModified() > 7L * 24L * 60L * 60L * 1000L) {
                    deleteQuietly(file);
                    result.expired++;
                    continue;
                }
                json = readReport(file);
                CoverageReport report = CoverageReport.parse(json);
                // roleOf maps the guest package to gms, nte or guest; the role goes into both the
                // analytics event and the gms counters.
                String guestRole = roleOf(report.guestPackage);
                gmsRelated = "gms".equals(guestRole);
                if (gmsRelated) result.gmsExamined++;
                // The second age check uses the report's own timestampMs: older than 7 days, or
                // more than 24 hours ahead of now, deletes the file. A missing timestamp parses as
                // -1, which counts as more than 7 days old.
                if (nowMs - report.timestampMs > 7L * 24L * 60L * 60L * 1000L
                        || report.timestampMs - nowMs > MAX_CLOCK_SKEW_MS) {
                    deleteQuietly(file);
                    result.expired++;
                    continue;
                }
                // An id that is already committed means the report was uploaded before, so the
                // leftover file is just deleted.
                if (processed.contains(report.coverageId)) {
                    deleteQuietly(file);
                    result.duplicates++;
                    continue;
                }
                // Exhausted reports are neither uploaded nor deleted here; the modification-time
                // check on a later run removes them once they are 7 days old.
                if (report.attemptCount >= MAX_ATTEMPTS) {
                    result.retryExhausted++;
                    continue;
                }
                // The event carries only enum-checked and numeric fields plus the coarse role, not
                // package or process names.
                Bundle eventBundle = new Bundle();
                eventBundle.putString("status", report.installResult);
                eventBundle.putString("stage", report.stage);
                eventBundle.putLong("sdk", report.sdkInt);
                eventBundle.putLong(
                        "ownership_ready",
                        report.terminalOwnershipReady ? 1L : 0L);
                eventBundle.putString("guest_role", guestRole);
                firebaseAnalytics.logEvent("guest_java_handler_coverage", eventBundle);
                // shouldReport is true when either ownership flag is false or a result holds a
                // failure value; see isReportable.
                if (report.shouldReport()) {
                    crashlytics.recordException(new NonfatalReportException(report.describe()));
                    result.failureNonfatals++;
                    if (gmsRelated) result.gmsFailureNonfatals++;
                }
                // If the processed id cannot be persisted, keep the report for a later retry.
                if (!markProcessed(prefs, processed, report.coverageId)) {
                    // The analytics event and any non-fatal have already been sent at this point;
                    // storing attemptCount+1 means MAX_ATTEMPTS bounds how often this repeats.
                    writeRetryReport(file, json, report.attemptCount + 1);
                    result.failed++;
                    continue;
                }
                // The file is deleted only after the id is committed, so a crash between the two
                // steps leaves a file that the duplicate check removes on the next run.
                deleteQuietly(file);
                result.reported++;
                if (gmsRelated) result.gmsReported++;
                Log.i(LOG_TAG, "accepted coverage id=" + report.coverageId
                        + " stage=" + report.stage
                        + " status=" + report.installResult
                        + " owned=" + report.preHandlerReadbackOwned
                        + " terminal=" + report.terminalOwnershipReady);
            } catch (ReportFormatException expected) {
                // A report that fails format checks will not parse on a later run either, so it is
                // deleted instead of retried.
                Log.w(LOG_TAG, "discarding invalid coverage file=" + file
                        + " error=" + expected.getMessage());
                deleteQuietly(file);
                result.invalid++;
            } catch (Throwable error) {
                Log.w(LOG_TAG, "coverage upload failed file=" + file
                        + " error=" + error.getClass().getSimpleName(), error);
                // Any other error is treated as transient: the file stays and its attemptCount is
                // raised, so MAX_ATTEMPTS eventually stops the retries.
                bumpAttemptCount(file);
                result.failed++;
            }
        }
        return result;
    }

    /**
     * Adds regular files ending in .pending that sit directly inside dir; a missing directory or a
     * null listing adds nothing. Temporary .retrytmp files do not match the suffix.
     */
    private static void collectSpoolFiles(List<File> files, File dir) {
        if (!dir.isDirectory()) return;
        File[] listed = dir.listFiles();
        if (listed == null) return;
        for (File candidate : listed) {
            if (candidate.isFile()
                    && candidate.getName().endsWith(".pending")
                    && isChildOf(dir, candidate)) {
                files.add(candidate);
            }
        }
    }

    /**
     * Compares canonical paths, so an entry that resolves outside dir, such as through a symbolic
     * link, is rejected; any I/O or security error also yields false.
     */
    private static boolean isChildOf(File dir, File file) {
        try {
            File canonicalDir = dir.getCanonicalFile();
            File canonicalFile = file.getCanonicalFile();
            return canonicalFile.getParentFile() != null
                    && canonicalFile.getParentFile().equals(canonicalDir);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Builds the new id set and evicts from its front while it holds more than 512 ids, so adding
     * to a full set of 512 drops one. The front follows the copied set's iteration order, not
     * insertion order. The caller's in-memory set is replaced only after a successful commit, so a
     * false return leaves both unchanged.
     */
    private static boolean markProcessed(SharedPreferences prefs, Set<String> processed, String id) {
        LinkedHashSet<String> updated = new LinkedHashSet<>(processed);
        updated.add(id);
        while (updated.size() > MAX_PROCESSED_IDS) {
            updated.remove(updated.iterator().next());
        }
        // commit, unlike apply, reports whether the write succeeded, which the caller needs in
        // order to choose between deleting and retrying.
        if (!prefs.edit().putStringSet(PROCESSED_IDS_KEY, updated).commit()) return false;
        processed.clear();
        processed.addAll(updated);
        return true;
    }

    /**
     * Rejects empty files and files over 32 KiB up front. It then enforces the same 32,768-byte
     * cap while reading, because the file may grow after length was taken. Example: a 40,000-byte
     * file fails the length check, while a file that grows past 32 KiB mid-read fails once
     * remaining drops below zero.
     */
    private static JSONObject readReport(File file) throws Exception {
        long size = file.length();
        if (size <= 0L || size > 32L * 1024L) {
            throw new ReportFormatException("invalid report length");
        }
        try (FileInputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) size);
            byte[] buffer = new byte[4096];
            int remaining = 32 * 1024;
            int read;
            while ((read = in.read(buffer)) != -1) {
                remaining -= read;
                if (remaining < 0) throw new ReportFormatException("report exceeds size limit");
                out.write(buffer, 0, read);
            }
            // Malformed JSON raises JSONException, which is not a ReportFormatException, so
            // drainSpool takes its retry path instead of deleting the file.
            return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        }
    }

    /**
     * A missing key reads as the empty string; an over-long value rejects the whole report rather
     * than being cut.
     */
    private static String readBoundedString(JSONObject json, String key, int maxLength) throws ReportFormatException {
        String value = json.optString(key, "");
        if (value.length() > maxLength) throw new ReportFormatException("field too long: " + key);
        return value;
    }

    /**
     * Accepts 5 to 128 characters made only of lowercase hex digits and hyphens; a lowercase UUID
     * passes, while the same text in uppercase is rejected.
     */
    private static boolean isValidId(String id) {
        if (TextUtils.isEmpty(id) || id.length() < 5 || id.length() > 128) return false;
        for (int i = 0; i < id.length(); i++) {
            char c = id.charAt(i);
            if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || c == '-')) return false;
        }
        return true;
    }

    /**
     * Re-reads the file and writes it back with attemptCount+1; a missing count starts at 0, so
     * the first failure stores 1.
     */
    private static void bumpAttemptCount(File file) {
        try {
            JSONObject json = readReport(file);
            int attempts = json.optInt("attemptCount", 0);
            writeRetryReport(file, json, attempts + 1);
        } catch (Throwable ignored) {
            // Its last-modified age still bounds future attempts.
        }
    }

    /**
     * Changes json in place and rejects output over 32 KiB. It then writes a sibling temp file,
     * syncs it, and renames it over the original, so readers see either the old or the new
     * content. If the rename throws, the finally block removes the temp file and the exception
     * reaches the caller.
     */
    private static void writeRetryReport(File file, JSONObject json, int attemptCount) throws Exception {
        json.put("attemptCount", attemptCount);
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 32 * 1024) throw new ReportFormatException("retry report exceeds size limit");
        // The .retrytmp suffix keeps the temp file from matching the .pending filter in
        // collectSpoolFiles.
        File temp = new File(file.getParentFile(), file.getName() + ".retrytmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(bytes);
            out.flush();
            out.getFD().sync();
        }
        try {
            Os.rename(temp.getAbsolutePath(), file.getAbsolutePath());
        } finally {
            if (temp.exists()) temp.delete();
        }
    }

    /**
     * A failed delete is only logged; the file stays and is handled again on the next run.
     */
    private static void deleteQuietly(File file) {
        if (file.exists() && !file.delete()) {
            Log.w(LOG_TAG, "unable to delete coverage file=" + file);
        }
    }

    /**
     * True when anything indicates a failure: either ownership flag false, an installResult of
     * DEGRADED, STORAGE_UNAVAILABLE or UNSUPPORTED, or a store result other than READY. Example:
     * both flags true with ACTIVE_BYPASS and READY gives false; the same with STORAGE_DEGRADED
     * gives true.
     */
    static boolean isReportable(
            String installResult,
            boolean preHandlerReadbackOwned,
            boolean terminalOwnershipReady,
            String coverageStoreResult
    ) {
        return !preHandlerReadbackOwned
                || !terminalOwnershipReady
                || "DEGRADED".equals(installResult)
                || "STORAGE_UNAVAILABLE".equals(installResult)
                || "UNSUPPORTED".equals(installResult)
                || !"READY".equals(coverageStoreResult);
    }

    /**
     * Three fixed package names map to gms and one other fixed name maps to nte; every other
     * value, including an empty package, maps to guest.
     */
    private static String roleOf(String packageName) {
        if ("com.google.android.gms".equals(packageName)
                || "com.google.android.gsf".equals(packageName)
                || "com.android.vending".equals(packageName)) {
            return "gms";
        }
        if ("com.hottagames.nte".equals(packageName)) return "nte";
        return "guest";
    }

    /**
     * Null becomes unspecified; line breaks become underscores so the value stays on one log line,
     * and the result is trimmed and cut to 240 characters.
     */
    private static String clampText(String value) {
        if (value == null) return "unspecified";
        String cleaned = value.replace('\n', '_').replace('\r', '_').trim();
        return cleaned.length() > 240 ? cleaned.substring(0, 240) : cleaned;
    }

    /**
     * Immutable, validated view of one spool report, built through parse.
     */
    private static final class CoverageReport {
        final String coverageId;
        final long timestampMs;
        final String stage;
        final String installResult;
        final boolean preHandlerReadbackOwned;
        final boolean terminalOwnershipReady;
        final String trustedPreHandlerClass;
        final String trustedDefaultHandlerClass;
        final String guestPackage;
        final String guestProcess;
        final String hostProcess;
        final int sdkInt;
        final int pid;
        final int userId;
        final int vuid;
        final int vpid;
        final String coverageStoreResult;
        final String storageBackend;
        /**
         * Count read from the file; parse requires 0 to 100, so a file without this field is
         * invalid.
         */
        final int attemptCount;

        CoverageReport(
                String coverageId,
                long timestampMs,
                String stage,
                String installResult,
                boolean preHandlerReadbackOwned,
                boolean terminalOwnershipReady,
                String trustedPreHandlerClass,
                String trustedDefaultHandlerClass,
                String guestPackage,
                String guestProcess,
                String hostProcess,
                int sdkInt,
                int pid,
                int userId,
                int vuid,
                int vpid,
                String coverageStoreResult,
                String storageBackend,
                int attemptCount
        ) {
            this.coverageId = coverageId;
            this.timestampMs = timestampMs;
            this.stage = stage;
            this.installResult = installResult;
            this.preHandlerReadbackOwned = preHandlerReadbackOwned;
            this.terminalOwnershipReady = terminalOwnershipReady;
            this.trustedPreHandlerClass = trustedPreHandlerClass;
            this.trustedDefaultHandlerClass = trustedDefaultHandlerClass;
            this.guestPackage = guestPackage;
            this.guestProcess = guestProcess;
            this.hostProcess = hostProcess;
            this.sdkInt = sdkInt;
            this.pid = pid;
            this.userId = userId;
            this.vuid = vuid;
            this.vpid = vpid;
            this.coverageStoreResult = coverageStoreResult;
            this.storageBackend = storageBackend;
            this.attemptCount = attemptCount;
        }

        /**
         * Checks run in order: magic and schemaVersion 1, then the bounded strings, then the id
         * format and enum membership, then sdkInt in 1..100 and attemptCount in 0..100. Any
         * failure throws ReportFormatException, which drainSpool turns into deletion. Other
         * numbers default to -1 and booleans to false.
         */
        static CoverageReport parse(JSONObject json) throws ReportFormatException {
            if (!"GUEST_JAVA_HANDLER_COVERAGE".equals(json.optString("magic"))
                    || json.optInt("schemaVersion", -1) != 1) {
                throw new ReportFormatException("magic/schema mismatch");
            }
            String coverageId = readBoundedString(json, "coverageId", 128);
            String stage = readBoundedString(json, "stage", 64);
            String installResult = readBoundedString(json, "installResult", 64);
            String storeResult = readBoundedString(json, "coverageStoreResult", 64);
            if (!isValidId(coverageId)
                    || !VALID_STAGES.contains(stage)
                    || !VALID_INSTALL_RESULTS.contains(installResult)
                    || !VALID_STORE_RESULTS.contains(storeResult)) {
                throw new ReportFormatException("invalid enum or id");
            }
            int sdk = json.optInt("sdkInt", -1);
            int attempts = json.optInt("attemptCount", -1);
            if (sdk < 1 || sdk > 100 || attempts < 0 || attempts > 100) {
                throw new ReportFormatException("invalid numeric field");
            }
            return new CoverageReport(
                    coverageId,
                    json.optLong("timestampMs", -1L),
                    stage,
                    installResult,
                    json.optBoolean("preHandlerReadbackOwned", false),
                    json.optBoolean("terminalOwnershipReady", false),
                    readBoundedString(json, "trustedPreHandlerClass", 4096),
                    readBoundedString(json, "trustedDefaultHandlerClass", 4096),
                    readBoundedString(json, "guestPackage", 4096),
                    readBoundedString(json, "guestProcess", 4096),
                    readBoundedString(json, "hostProcess", 4096),
                    sdk,
                    json.optInt("pid", -1),
                    json.optInt("userId", -1),
                    json.optInt("vuid", -1),
                    json.optInt("vpid", -1),
                    storeResult,
                    readBoundedString(json, "storageBackend", 128),
                    attempts);
        }

        /**
         * Every string field passes through clampText, so the non-fatal message stays on one line
         * with each text field capped at 240 characters.
         */
        String describe() {
            return "Guest Java crash ownership coverage failure"
                    + " id=" + clampText(coverageId)
                    + " stage=" + clampText(stage)
                    + " result=" + clampText(installResult)
                    + " readbackOwned=" + preHandlerReadbackOwned
                    + " terminalReady=" + terminalOwnershipReady
                    + " coverageStore=" + clampText(coverageStoreResult)
                    + " sdk=" + sdkInt
                    + " pid=" + pid
                    + " hostProcess=" + clampText(hostProcess)
                    + " guestPackage=" + clampText(guestPackage)
                    + " guestProcess=" + clampText(guestProcess)
                    + " guestRole=" + roleOf(guestPackage)
                    + " userId=" + userId
                    + " vuid=" + vuid
                    + " vpid=" + vpid
                    + " trustedPre=" + clampText(trustedPreHandlerClass)
                    + " trustedDefault=" + clampText(trustedDefaultHandlerClass)
                    + " storage=" + clampText(storageBackend);
        }

        boolean shouldReport() {
            return isReportable(
                    installResult,
                    preHandlerReadbackOwned,
                    terminalOwnershipReady,
                    coverageStoreResult);
        }
    }

    /**
     * Marks permanent format errors; drainSpool deletes files that raise it, while other
     * exceptions lead to a retry.
     */
    private static final class ReportFormatException extends Exception {
        ReportFormatException(String message) {
            super(message);
        }
    }

    /**
     * Unchecked carrier for the report description, handed to recordException without being
     * thrown.
     */
    private static final class NonfatalReportException extends RuntimeException {
        NonfatalReportException(String description) {
            super(description);
        }
    }
}
