/*
 * Saves Java crash reports from a guest app process or from the runtime server process as JSON
 * files in a spool directory, with a second directory as fallback. A prepare or ensure call probes
 * both directories, prunes them and publishes an immutable StoreConfig in the volatile
 * currentStore. persistCrash takes one snapshot of that config, skips a crash already saved in the
 * last 15 seconds, encodes a size-bounded report and writes it as a .tmp file that is renamed to
 * .pending. Until a prepare succeeds, the store is unbound and persistCrash returns null.
 */
package com.multi.appspace.runtime.client.crash;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.multi.appspace.runtime.client.NativeEngine;
import com.multi.appspace.runtime.client.core.SpaceRuntime;
import com.multi.appspace.runtime.helper.utils.LogHelper;
import com.multi.appspace.runtime.os.RuntimePaths;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CrashStore {

    /**
     * Written into every report as the "magic" and "schemaVersion" fields.
     */
    public static final String MAGIC = "GUEST_JAVA_CRASH";
    public static final int SCHEMA_VERSION = 1;
    /**
     * Stored as the config's sourceType; ensureServerStore and matchesGuestRequest compare against
     * these to decide whether the current store can be reused.
     */
    public static final String GUEST_SOURCE = "GUEST_APP";
    public static final String SERVER_SOURCE = "RUNTIME_SERVER";
    /**
     * Guest directories sit under the package data dir's files/ and cache/; server directories sit
     * under the app's files dir and no-backup files dir.
     */
    public static final String GUEST_SPOOL_DIR = "guest_java_crash_spool";
    public static final String GUEST_FALLBACK_SPOOL_DIR = "guest_java_crash_spool_fallback";
    public static final String SERVER_SPOOL_DIR = "server_java_crash_spool";
    public static final String SERVER_FALLBACK_SPOOL_DIR = "server_java_crash_spool_fallback";
    public static final String PRE_HANDLER_NAME = "PRE_HANDLER";
    public static final String HYPER_TERMINAL_HANDLER_NAME = "HYPER_TERMINAL_HANDLER";
    public static final String ROOT_THREAD_GROUP_NAME = "HYPER_ROOT_THREAD_GROUP";
    public static final String BASE_HANDLER_NAME = "BASE_CRASH_HANDLER";
    /**
     * 256 KiB = 262,144 bytes. writeReportFile rejects larger payloads, because buildReportBytes'
     * last attempt is returned unchecked.
     */
    public static final int MAX_REPORT_BYTES = 256 * 1024;
    /**
     * 7 days = 604,800,000 ms, measured against a pending file's lastModified during pruning.
     */
    public static final long MAX_SPOOL_AGE_MS = 7L * 24L * 60L * 60L * 1000L;
    private static final String LOG_TAG = "VaJavaCrashStore";
    /**
     * Limits for the first, full-detail encoding attempt; later attempts use smaller hard-coded
     * limits.
     */
    private static final int MAX_STACK_FRAMES = 256;
    private static final int MAX_CAUSE_DEPTH = 4;
    private static final int MAX_MESSAGE_LENGTH = 8 * 1024;
    private static final int MAX_FIELD_LENGTH = 16 * 1024;
    /**
     * Pruning stops only once fewer than 32 pending files remain, so a directory holds at most 32
     * files after a write.
     */
    private static final int MAX_PENDING_FILES = 32;
    /**
     * 4 MiB budget for all pending files, counting the report about to be written.
     */
    private static final long MAX_SPOOL_BYTES = 4L * 1024L * 1024L;
    /**
     * Leftover .tmp files older than one hour are deleted; younger ones may still be in the middle
     * of a write and are left alone.
     */
    private static final long TMP_FILE_MAX_AGE_MS = 60L * 60L * 1000L;
    /**
     * Dedupe window in SystemClock uptime ms: a crash seen again within 15 s reuses its earlier
     * file.
     */
    private static final long RECENT_WINDOW_MS = 15_000L;
    private static final int MAX_RECENT_RECORDS = 16;
    /**
     * PREPARE_LOCK serialises store preparation; RECORD_LOCK guards RECENT_CRASHES and also
     * serialises report writes.
     */
    private static final Object PREPARE_LOCK = new Object();
    private static final Object RECORD_LOCK = new Object();
    /**
     * Shared by crash ids and probe file names so that names stay unique within the process even
     * within the same millisecond.
     */
    private static final AtomicLong SEQUENCE = new AtomicLong();
    private static final ArrayDeque<CrashRecord> RECENT_CRASHES = new ArrayDeque<>();
    /**
     * Replaced as a whole immutable object, so a reader that copies it once sees a consistent set
     * of fields.
     */
    private static volatile StoreConfig currentStore = StoreConfig.createUnbound();
    /**
     * Free text set by setHandlerState and copied into every report.
     */
    private static volatile String handlerState = "UNINSTALLED";

    private CrashStore() {
    }

    /**
     * Result is READY if the primary directory is writable, STORAGE_DEGRADED if only the fallback
     * is, and FAILED if neither is. Each writable directory is pruned with zero incoming bytes to
     * clear stale and over-limit files.
     */
    private static StoreConfig prepareStore(StoreConfig candidate) {
        boolean primaryReady = probeWritable(candidate.primaryDir);
        boolean fallbackReady = probeWritable(candidate.fallbackDir);
        StoreState result = primaryReady
            ? StoreState.READY
            : (fallbackReady ? StoreState.STORAGE_DEGRADED : StoreState.FAILED);
        if (primaryReady) {
            pruneDirectory(candidate.primaryDir, 0);
        }
        if (fallbackReady) {
            pruneDirectory(candidate.fallbackDir, 0);
        }
        return candidate.withProbeResult(primaryReady, fallbackReady, result);
    }

    /**
     * Null becomes "" without setting the flag. Example: maxLength 4 and "abcdef" give "abcd" and
     * set truncated[0]. One flag array is shared across a whole report, so any cut marks the
     * report. Length counts UTF-16 chars, not bytes.
     */
    private static String truncateField(@Nullable String value, int maxLength, @NonNull boolean[] truncated) {
        if (value == null) {
            return "";
        }
        if (value.length() <= maxLength) {
            return value;
        }
        truncated[0] = true;
        return value.substring(0, Math.max(0, maxLength));
    }

    // Encodes the report, retrying with progressively tighter limits until it fits MAX_REPORT_BYTES.
    @NonNull
    private static byte[] buildReportBytes(
        @NonNull StoreConfig config,
        @NonNull String storageBackend,
        @Nullable Thread thread,
        @NonNull Throwable throwable,
        @NonNull String captureLayer,
        @NonNull String crashId
    ) throws JSONException {
        // First attempt with full limits and the truncated flag starting false.
        byte[] encoded = encodeReport(config, storageBackend, thread, throwable, captureLayer, crashId, MAX_STACK_FRAMES, MAX_CAUSE_DEPTH, MAX_MESSAGE_LENGTH, MAX_FIELD_LENGTH, false);
        if (encoded.length <= MAX_REPORT_BYTES) {
            return encoded;
        }
        // Second attempt: 64 frames, 3 causes, 2 KiB messages, 4 KiB fields. It is flagged
        // truncated from the start because detail was reduced.
        encoded = encodeReport(config, storageBackend, thread, throwable, captureLayer, crashId, 64, 3, 2 * 1024, 4 * 1024, true);
        if (encoded.length <= MAX_REPORT_BYTES) {
            return encoded;
        }
        encoded = encodeReport(config, storageBackend, thread, throwable, captureLayer, crashId, 16, 1, 512, 1024, true);
        if (encoded.length <= MAX_REPORT_BYTES) {
            return encoded;
        }
        // Last attempt drops all frames and causes and is returned without a size check.
        return encodeReport(config, storageBackend, thread, throwable, captureLayer, crashId, 0, 0, 256, 512, true);
    }

    /**
     * Builds a single JSON object. The shared truncated flag starts at initialTruncation, and
     * every truncateField or frame/cause cut can set it.
     */
    @NonNull
    private static byte[] encodeReport(
        @NonNull StoreConfig config,
        @NonNull String storageBackend,
        @Nullable Thread thread,
        @NonNull Throwable throwable,
        @NonNull String captureLayer,
        @NonNull String crashId,
        int maxFrames,
        int maxCauseDepth,
        int maxMessageLength,
        int maxFieldLength,
        boolean initialTruncation
    ) throws JSONException {
        JSONObject json = new JSONObject();
        boolean[] truncated = new boolean[] {initialTruncation};
        json.put("magic", MAGIC);
        json.put("schemaVersion", SCHEMA_VERSION);
        json.put("crashId", crashId);
        // Wall-clock and uptime values are read on each encoding, so a re-encoded report carries
        // slightly later times.
        json.put("timestampMs", System.currentTimeMillis());
        json.put("uptimeMs", SystemClock.uptimeMillis());
        json.put("sourceProcessType", config.sourceType);
        json.put("pid", Process.myPid());
        json.put("tid", Process.myTid());
        json.put("hostProcess", truncateField(config.hostProcess, maxFieldLength, truncated));
        json.put("guestPackage", truncateField(config.guestPackage, maxFieldLength, truncated));
        json.put("guestProcess", truncateField(config.guestProcess, maxFieldLength, truncated));
        json.put("userId", config.userId);
        json.put("vuid", config.vuid);
        json.put("vpid", config.vpid);
        // A null thread gives threadName "" and threadId -1.
        json.put("threadName", truncateField(thread != null ? thread.getName() : null, maxFieldLength, truncated));
        json.put("threadId", thread != null ? thread.getId() : -1L);
        // mainThread is an identity comparison with the main Looper's thread.
        json.put("mainThread", thread != null && Looper.getMainLooper() != null && thread == Looper.getMainLooper().getThread());
        json.put("exceptionClassName", truncateField(throwable.getClass().getName(), maxFieldLength, truncated));
        json.put("exceptionMessage", truncateField(throwable.getMessage(), maxMessageLength, truncated));
        json.put("stackFrames", buildStackFrames(throwable, maxFrames, maxFieldLength, truncated));
        // Causes start from getCause(), so the top throwable appears only in the top-level fields.
        json.put("causes", buildCauses(throwable.getCause(), maxCauseDepth, maxFrames, maxMessageLength, maxFieldLength, truncated));
        json.put("handlerState", truncateField(handlerState, maxFieldLength, truncated));
        json.put("captureLayer", truncateField(captureLayer, maxFieldLength, truncated));
        json.put("storageBackend", storageBackend);
        json.put("attemptCount", 0);
        // Must come after every truncating call above so that the flag reflects all of them.
        json.put("truncated", truncated[0]);
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Returns the saved file, or the file already saved for the same crash. Returns null if
     * throwable is null, the store has no usable directory, or both writes fail.
     */
    @Nullable
    public static File persistCrash(@Nullable Thread thread, @Nullable Throwable throwable, @NonNull String captureLayer) {
        if (throwable == null) {
            return null;
        }
        // Read once so that a concurrent prepare cannot mix two configs during this write.
        StoreConfig config = currentStore;
        if (!config.hasUsableDirectory()) {
            LogHelper.warn(
                LOG_TAG,
                "crash store unavailable layer=%s throwable=%s",
                captureLayer,
                throwable.getClass().getName()
            );
            return null;
        }
        long nowUptime = SystemClock.uptimeMillis();
        // The lock covers both the duplicate check and the write, so two layers reporting the same
        // crash at the same time cannot both write a file.
        synchronized (RECORD_LOCK) {
            pruneRecent(nowUptime);
            // The same crash may reach several capture layers; reuse the file already written for it.
            for (CrashRecord record : RECENT_CRASHES) {
                // Matches by identity on both thread and throwable; the same throwable reported
                // with a different thread is written again.
                if (record.thread == thread && record.throwable == throwable) {
                    return record.file;
                }
            }

            // One id serves both the primary and the fallback attempt.
            String crashId = newCrashId(thread, throwable);
            File persisted = null;
            if (config.primaryReady) {
                persisted = writeReportFile(config, config.primaryDir, config.primaryLabel, thread, throwable, captureLayer, crashId);
            }
            // The fallback is tried only when the primary is not ready or its write returned null.
            if (persisted == null && config.fallbackReady) {
                persisted = writeReportFile(config, config.fallbackDir, config.fallbackLabel, thread, throwable, captureLayer, crashId);
            }
            if (persisted != null) {
                // Only successful writes are recorded, so a failed crash can be retried by a later
                // capture layer.
                RECENT_CRASHES.addLast(new CrashRecord(thread, throwable, nowUptime, persisted));
                while (RECENT_CRASHES.size() > MAX_RECENT_RECORDS) {
                    RECENT_CRASHES.removeFirst();
                }
                LogHelper.warn(
                    LOG_TAG,
                    "java crash persisted id=%s source=%s layer=%s backend=%s file=%s",
                    crashId,
                    config.sourceType,
                    captureLayer,
                    persisted.getParentFile() != null ? persisted.getParentFile().getName() : "?",
                    persisted.getAbsolutePath()
                );
                return persisted;
            }

            LogHelper.warn(
                LOG_TAG,
                "java crash persistence failed id=%s source=%s layer=%s",
                crashId,
                config.sourceType,
                captureLayer
            );
            // Always null here.
            return persisted;
        }
    }

    /**
     * Walks at most maxCauseDepth causes, and each cause keeps at most min(maxFrames, 64) frames.
     * Example: a chain with causes C1..C5 and depth 4 yields C1..C4; C5 remains, so the report is
     * flagged truncated. The depth limit also ends any cyclic cause chain.
     */
    @NonNull
    private static JSONArray buildCauses(
        @Nullable Throwable cause,
        int maxCauseDepth,
        int maxFrames,
        int maxMessageLength,
        int maxFieldLength,
        @NonNull boolean[] truncated
    ) throws JSONException {
        JSONArray causes = new JSONArray();
        Throwable current = cause;
        for (int index = 0; current != null && index < maxCauseDepth; index++, current = current.getCause()) {
            JSONObject item = new JSONObject();
            item.put("exceptionClassName", truncateField(current.getClass().getName(), maxFieldLength, truncated));
            item.put("exceptionMessage", truncateField(current.getMessage(), maxMessageLength, truncated));
            item.put("stackFrames", buildStackFrames(current, Math.min(maxFrames, 64), maxFieldLength, truncated));
            causes.put(item);
        }
        if (current != null) {
            truncated[0] = true;
        }
        return causes;
    }

    /**
     * Hex fields joined by '-': wall-clock ms, pid, thread id, sequence, identity hash. A null
     * thread gives -1, which prints as ffffffffffffffff.
     */
    @NonNull
    private static String newCrashId(@Nullable Thread thread, @NonNull Throwable throwable) {
        long nowMs = System.currentTimeMillis();
        long threadId = thread != null ? thread.getId() : -1L;
        return Long.toHexString(nowMs)
            + '-'
            + Integer.toHexString(Process.myPid())
            + '-'
            + Long.toHexString(threadId)
            + '-'
            + Long.toHexString(SEQUENCE.incrementAndGet())
            + '-'
            + Integer.toHexString(System.identityHashCode(throwable));
    }

    /**
     * Tries the runtime's current guest process name first, then Application.getProcessName(),
     * then the context's package name, and finally "unknown". Any exception from SpaceRuntime is
     * ignored.
     */
    private static String resolveProcessName(@Nullable Context context) {
        try {
            String guestProcessName = SpaceRuntime.get().getCurrentProcessName();
            if (!TextUtils.isEmpty(guestProcessName)) {
                return guestProcessName;
            }
        } catch (Throwable ignore) {
        }
        String applicationProcessName = Application.getProcessName();
        if (!TextUtils.isEmpty(applicationProcessName)) {
            return applicationProcessName;
        }
        return context != null ? context.getPackageName() : "unknown";
    }

    @NonNull
    public static String getHandlerState() {
        return handlerState;
    }

    /**
     * One-line summary for logging; a null package or process prints as "null".
     */
    @NonNull
    public static String describeState() {
        StoreConfig config = currentStore;
        return "source=" + config.sourceType
            + " result=" + config.result
            + " handler=" + handlerState
            + " primaryReady=" + config.primaryReady
            + " fallbackReady=" + config.fallbackReady
            + " package=" + config.guestPackage
            + " process=" + config.hostProcess;
    }

    /**
     * Also checks that a ready directory still exists right now, not only that it passed the
     * probe.
     */
    public static boolean isStoreUsable() {
        return currentStore.hasUsableDirectory();
    }

    /**
     * Creates the directory if needed, writes and fsyncs one byte to a probe file, then deletes
     * it. Any exception is logged and the method returns false.
     */
    private static boolean probeWritable(@Nullable File directory) {
        if (directory == null) {
            return false;
        }
        try {
            if (!directory.exists() && !directory.mkdirs()) {
                return false;
            }
            if (!directory.isDirectory()) {
                return false;
            }
            // pid plus sequence keeps concurrent probes from writing the same file.
            File probe = new File(directory, ".writer_probe_" + Process.myPid() + "_" + SEQUENCE.incrementAndGet());
            FileOutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(probe);
                outputStream.write('V');
                outputStream.flush();
                outputStream.getFD().sync();
            } catch (Throwable error) {
                if (outputStream != null) {
                    outputStream.close();
                }
                probe.delete();
                throw error;
            }
            outputStream.close();
            probe.delete();
            return true;
        } catch (Throwable error) {
            LogHelper.error(LOG_TAG, "crash directory self-test failed directory=%s error=%s", directory, error.getClass().getName());
            return false;
        }
    }

    /**
     * A null context or an empty package resets the store to unbound and returns FAILED; this
     * early path does not take PREPARE_LOCK.
     */
    @NonNull
    public static StoreState prepareGuestStore(
        @Nullable Context context,
        int userId,
        @Nullable String guestPackage,
        @Nullable String guestProcess,
        int vuid,
        int vpid
    ) {
        if (context == null || TextUtils.isEmpty(guestPackage)) {
            currentStore = StoreConfig.createUnbound();
            return StoreState.FAILED;
        }
        synchronized (PREPARE_LOCK) {
            File packageRoot = RuntimePaths.getPackageDataDir(userId, guestPackage);
            File primaryDirectory = new File(new File(packageRoot, "files"), GUEST_SPOOL_DIR);
            File fallbackDirectory = new File(new File(packageRoot, "cache"), GUEST_FALLBACK_SPOOL_DIR);
            // Both paths are passed to NativeEngine.whitelist before probing; a failure there is
            // only logged.
            whitelistDirectory(primaryDirectory);
            whitelistDirectory(fallbackDirectory);
            // Probe flags start false and result starts FAILED; prepareStore supplies the real
            // values.
            StoreConfig candidate = new StoreConfig(
                GUEST_SOURCE,
                primaryDirectory,
                fallbackDirectory,
                "GUEST_FILES",
                "GUEST_CACHE_FALLBACK",
                resolveProcessName(context),
                guestPackage,
                guestProcess,
                userId,
                vuid,
                vpid,
                false,
                false,
                StoreState.FAILED
            );
            // Published while holding PREPARE_LOCK, so concurrent prepares cannot interleave their
            // probes and publishes.
            currentStore = prepareStore(candidate);
            LogHelper.info(
                LOG_TAG,
                "guest crash store prepared package=%s process=%s user=%d vuid=%d vpid=%d result=%s primary=%s fallback=%s",
                guestPackage,
                guestProcess,
                userId,
                vuid,
                vpid,
                currentStore.result,
                primaryDirectory,
                fallbackDirectory
            );
            return currentStore.result;
        }
    }

    @NonNull
    public static StoreState prepareServerStore(@Nullable Context context) {
        if (context == null) {
            currentStore = StoreConfig.createUnbound();
            return StoreState.FAILED;
        }
        synchronized (PREPARE_LOCK) {
            Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            File primaryDirectory = new File(appContext.getFilesDir(), SERVER_SPOOL_DIR);
            File fallbackDirectory = new File(appContext.getNoBackupFilesDir(), SERVER_FALLBACK_SPOOL_DIR);
            StoreConfig candidate = new StoreConfig(
                SERVER_SOURCE,
                primaryDirectory,
                fallbackDirectory,
                "X_FILES",
                "X_NO_BACKUP_FALLBACK",
                resolveProcessName(appContext),
                null,
                null,
                -1,
                -1,
                -1,
                false,
                false,
                StoreState.FAILED
            );
            currentStore = prepareStore(candidate);
            LogHelper.info(
                LOG_TAG,
                "server crash store prepared process=%s result=%s primary=%s fallback=%s",
                currentStore.hostProcess,
                currentStore.result,
                primaryDirectory,
                fallbackDirectory
            );
            return currentStore.result;
        }
    }

    // Drops stale .tmp/.pending files, then the oldest pending reports until count and size limits hold.
    private static void pruneDirectory(@Nullable File directory, long incomingBytes) {
        if (directory == null || !directory.isDirectory()) {
            return;
        }
        long nowMs = System.currentTimeMillis();
        try {
            File[] children = directory.listFiles();
            if (children == null) {
                return;
            }
            List<File> pendingFiles = new ArrayList<>();
            long totalBytes = 0;
            for (File child : children) {
                String name = child.getName();
                if (name.endsWith(".tmp")) {
                    if (nowMs - child.lastModified() > TMP_FILE_MAX_AGE_MS) {
                        child.delete();
                    }
                    continue;
                }
                if (!name.endsWith(".pending")) {
                    continue;
                }
                if (nowMs - child.lastModified() > MAX_SPOOL_AGE_MS) {
                    child.delete();
                    continue;
                }
                pendingFiles.add(child);
                totalBytes += Math.max(0L, child.length());
            }
            // Sorted oldest first, so the loop below deletes the oldest reports first.
            Collections.sort(pendingFiles, Comparator.comparingLong(File::lastModified));
            int index = 0;
            while (index < pendingFiles.size()) {
                // Example: 32 pending files of 10 KiB with 5 KiB incoming. 32 < 32 fails, so the
                // oldest file is deleted; then 31 files, 310 KiB + 5 KiB fits, and the loop stops.
                // A failed delete still advances the index, so the loop ends once the list is used
                // up.
                if (pendingFiles.size() - index < MAX_PENDING_FILES && totalBytes + incomingBytes <= MAX_SPOOL_BYTES) {
                    break;
                }
                File file = pendingFiles.get(index++);
                long length = Math.max(0L, file.length());
                if (file.delete()) {
                    totalBytes -= length;
                }
            }
        } catch (Throwable error) {
            LogHelper.error(LOG_TAG, "unable to prune crash directory=%s error=%s", directory, error.getClass().getName());
        }
    }

    /**
     * Removes entries from the head while they are outside the 15 s uptime window or the deque is
     * oversized. It stops at the first fresh entry, which relies on entries being appended in time
     * order.
     */
    private static void pruneRecent(long nowUptime) {
        while (!RECENT_CRASHES.isEmpty()) {
            CrashRecord record = RECENT_CRASHES.peekFirst();
            if (record == null || nowUptime - record.timestampMs > RECENT_WINDOW_MS || RECENT_CRASHES.size() > MAX_RECENT_RECORDS) {
                RECENT_CRASHES.removeFirst();
                continue;
            }
            return;
        }
    }

    public static void setHandlerState(@Nullable String state) {
        // Null or empty becomes "UNKNOWN".
        handlerState = TextUtils.isEmpty(state) ? "UNKNOWN" : state;
    }

    /**
     * Keeps the first maxFrames frames, treating a negative limit as 0 and a null trace as empty,
     * and flags the report truncated if any frame was dropped.
     */
    @NonNull
    private static JSONArray buildStackFrames(
        @NonNull Throwable throwable,
        int maxFrames,
        int maxFieldLength,
        @NonNull boolean[] truncated
    ) throws JSONException {
        JSONArray frames = new JSONArray();
        StackTraceElement[] stackTrace = throwable.getStackTrace();
        int frameCount = Math.min(stackTrace != null ? stackTrace.length : 0, Math.max(maxFrames, 0));
        for (int index = 0; index < frameCount; index++) {
            StackTraceElement element = stackTrace[index];
            JSONObject frame = new JSONObject();
            frame.put("className", truncateField(element.getClassName(), maxFieldLength, truncated));
            frame.put("methodName", truncateField(element.getMethodName(), maxFieldLength, truncated));
            frame.put("fileName", truncateField(element.getFileName(), maxFieldLength, truncated));
            // Line numbers are kept as reported, which may be negative.
            frame.put("lineNumber", element.getLineNumber());
            frame.put("nativeMethod", element.isNativeMethod());
            frames.put(frame);
        }
        if (stackTrace != null && stackTrace.length > frameCount) {
            truncated[0] = true;
        }
        return frames;
    }

    /**
     * Reuses the current config only if it is a guest store with identical user, package, process,
     * vuid and vpid and a directory is still usable; otherwise it prepares again.
     */
    @NonNull
    public static StoreState ensureGuestStore(
        @Nullable Context context,
        int userId,
        @Nullable String guestPackage,
        @Nullable String guestProcess,
        int vuid,
        int vpid
    ) {
        StoreConfig snapshot = currentStore;
        // An empty package or process never matches, so such calls always go through
        // prepareGuestStore.
        if (snapshot.matchesGuestRequest(userId, guestPackage, guestProcess, vuid, vpid)
            && snapshot.hasUsableDirectory()) {
            return snapshot.result;
        }
        return prepareGuestStore(context, userId, guestPackage, guestProcess, vuid, vpid);
    }

    @NonNull
    public static StoreState ensureServerStore(@Nullable Context context) {
        StoreConfig snapshot = currentStore;
        // Only the source type is compared, because server stores carry no guest identity.
        if (SERVER_SOURCE.equals(snapshot.sourceType) && snapshot.hasUsableDirectory()) {
            return snapshot.result;
        }
        return prepareServerStore(context);
    }

    /**
     * Creates the parent directory first, then registers the absolute path with
     * NativeEngine.whitelist. Failures are logged and ignored so that preparation continues.
     */
    private static void whitelistDirectory(@NonNull File directory) {
        try {
            File parent = directory.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            NativeEngine.whitelist(directory.getAbsolutePath(), true);
        } catch (Throwable error) {
            LogHelper.warn(LOG_TAG, "unable to whitelist guest crash directory=%s error=%s", directory, error.getClass().getName());
        }
    }

    // Writes to a .tmp file first and renames it to .pending so readers never see partial reports.
    @Nullable
    private static File writeReportFile(
        @NonNull StoreConfig config,
        @NonNull File directory,
        @NonNull String storageBackend,
        @Nullable Thread thread,
        @NonNull Throwable throwable,
        @NonNull String captureLayer,
        @NonNull String crashId
    ) {
        File temporaryFile = null;
        try {
            byte[] payload = buildReportBytes(config, storageBackend, thread, throwable, captureLayer, crashId);
            // Rejects an empty payload, or one still over the limit after the last encoding
            // attempt.
            if (payload.length <= 0 || payload.length > MAX_REPORT_BYTES) {
                return null;
            }
            // Prunes with this payload's size so the new file fits the count and byte limits.
            pruneDirectory(directory, payload.length);
            long timestampMs = System.currentTimeMillis();
            long threadId = thread != null ? thread.getId() : -1L;
            // The name starts with wall-clock ms, pid and thread id, followed by the crash id,
            // which keeps names unique.
            String baseName = timestampMs + "_" + Process.myPid() + "_" + threadId + "_" + crashId;
            temporaryFile = new File(directory, baseName + ".tmp");
            File finalFile = new File(directory, baseName + ".pending");
            FileOutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(temporaryFile);
                outputStream.write(payload);
                outputStream.flush();
                outputStream.getFD().sync();
            } catch (Throwable error) {
                if (outputStream != null) {
                    outputStream.close();
                }
                throw error;
            }
            outputStream.close();
            // On a failed rename the method returns null, and the finally block removes the .tmp
            // file.
            if (!temporaryFile.renameTo(finalFile)) {
                return null;
            }
            // Sets lastModified to the time in the file name, so pruning's age and order checks
            // match it.
            finalFile.setLastModified(timestampMs);
            return finalFile;
        } catch (Throwable error) {
            LogHelper.warn(LOG_TAG, "write crash report failed directory=%s error=%s", directory, error.getClass().getName());
            return null;
        } finally {
            // After a successful rename the .tmp file no longer exists; on any failure the partial
            // .tmp file is deleted here.
            if (temporaryFile != null && temporaryFile.exists()) {
                temporaryFile.delete();
            }
        }
    }

    /**
     * Prepare results: READY means the primary directory is writable, STORAGE_DEGRADED means only
     * the fallback is, FAILED means neither is or the prepare inputs were missing.
     */
    public enum StoreState {
        READY,
        STORAGE_DEGRADED,
        FAILED,
        UNSUPPORTED
    }

    /**
     * Immutable snapshot of one store binding. The probe flags and result are set through
     * withProbeResult after probing.
     */
    private static final class StoreConfig {
        final String sourceType;
        final File primaryDir;
        final File fallbackDir;
        /**
         * Labels are written as the report's storageBackend field.
         */
        final String primaryLabel;
        final String fallbackLabel;
        final String hostProcess;
        final String guestPackage;
        final String guestProcess;
        final int userId;
        final int vuid;
        final int vpid;
        final boolean primaryReady;
        final boolean fallbackReady;
        final StoreState result;

        StoreConfig(
            @NonNull String sourceType,
            @Nullable File primaryDir,
            @Nullable File fallbackDir,
            @NonNull String primaryLabel,
            @NonNull String fallbackLabel,
            @Nullable String hostProcess,
            @Nullable String guestPackage,
            @Nullable String guestProcess,
            int userId,
            int vuid,
            int vpid,
            boolean primaryReady,
            boolean fallbackReady,
            @NonNull StoreState result
        ) {
            this.sourceType = sourceType;
            this.primaryDir = primaryDir;
            this.fallbackDir = fallbackDir;
            this.primaryLabel = primaryLabel;
            this.fallbackLabel = fallbackLabel;
            this.hostProcess = hostProcess;
            this.guestPackage = guestPackage;
            this.guestProcess = guestProcess;
            this.userId = userId;
            this.vuid = vuid;
            this.vpid = vpid;
            this.primaryReady = primaryReady;
            this.fallbackReady = fallbackReady;
            this.result = result;
        }

        /**
         * Has no directories, so hasUsableDirectory is false and persistCrash returns null.
         */
        static StoreConfig createUnbound() {
            return new StoreConfig(
                "UNBOUND",
                null,
                null,
                "NONE",
                "NONE",
                "unknown",
                null,
                null,
                -1,
                -1,
                -1,
                false,
                false,
                StoreState.FAILED
            );
        }

        /**
         * Combines the probe flag with a live isDirectory check, so a directory removed after
         * probing makes the store unusable.
         */
        boolean hasUsableDirectory() {
            return (primaryReady && primaryDir != null && primaryDir.isDirectory())
                || (fallbackReady && fallbackDir != null && fallbackDir.isDirectory());
        }

        boolean matchesGuestRequest(int requestUserId, String requestPackage, String requestProcess, int requestVuid, int requestVpid) {
            return GUEST_SOURCE.equals(sourceType)
                && this.userId == requestUserId
                && !TextUtils.isEmpty(requestPackage)
                && requestPackage.equals(guestPackage)
                && !TextUtils.isEmpty(requestProcess)
                && requestProcess.equals(guestProcess)
                && this.vuid == requestVuid
                && this.vpid == requestVpid;
        }

        /**
         * Copies every other field and replaces only the probe outcome.
         */
        StoreConfig withProbeResult(boolean primaryReady, boolean fallbackReady, StoreState result) {
            return new StoreConfig(
                sourceType,
                primaryDir,
                fallbackDir,
                primaryLabel,
                fallbackLabel,
                hostProcess,
                guestPackage,
                guestProcess,
                userId,
                vuid,
                vpid,
                primaryReady,
                fallbackReady,
                result
            );
        }
    }

    /**
     * timestampMs holds SystemClock.uptimeMillis(), which pruneRecent compares with the current
     * uptime. The stored file is what persistCrash returns for a duplicate.
     */
    private static final class CrashRecord {
        final Thread thread;
        final Throwable throwable;
        final long timestampMs;
        final File file;

        CrashRecord(@Nullable Thread thread, @NonNull Throwable throwable, long timestampMs, @NonNull File file) {
            this.thread = thread;
            this.throwable = throwable;
            this.timestampMs = timestampMs;
            this.file = file;
        }
    }
}
