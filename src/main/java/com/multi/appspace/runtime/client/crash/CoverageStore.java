/*
 * Writes small JSON records describing an install stage and handler classes into spool directories
 * as files. prepareStore() must come first: it chooses a primary directory under the app files dir
 * and a fallback under the no-backup files dir, probes each by writing and syncing a throwaway
 * file, publishes the outcome as an immutable StoreState in a volatile field, and prunes old
 * records. persist() reads that snapshot, builds one record, and writes it into the primary
 * directory or, if that is not ready or the write fails, the fallback, via a synced temporary file
 * renamed to .pending. Pruning keeps each directory within age, count and byte limits by deleting
 * stale .tmp files and the oldest .pending files. Preparation and writing use separate locks, and
 * one atomic counter keeps record ids and probe file names distinct within the process.
 */
package com.multi.appspace.runtime.client.crash;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.multi.appspace.runtime.client.NativeEngine;
import com.multi.appspace.runtime.client.core.SpaceRuntime;
import com.multi.appspace.runtime.helper.utils.LogHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public final class CoverageStore {
    /**
     * Written into every record's "magic" field, next to SCHEMA_VERSION in "schemaVersion".
     */
    public static final String MAGIC = "GUEST_JAVA_HANDLER_COVERAGE";
    public static final int SCHEMA_VERSION = 1;
    public static final String SPOOL_DIR = "guest_java_handler_coverage_spool";
    public static final String FALLBACK_SPOOL_DIR = "guest_java_handler_coverage_spool_fallback";
    public static final String STAGE_BIND_APPLICATION = "BIND_APPLICATION";
    public static final String STAGE_BEFORE_CREATE = "BEFORE_APPLICATION_CREATE";
    public static final String STAGE_AFTER_CREATE = "AFTER_APPLICATION_CREATE";
    /**
     * 32 * 1024 = 32,768 bytes of UTF-8 per record; writeRecord() returns null for a larger record
     * instead of writing it.
     */
    public static final int MAX_PAYLOAD_BYTES = 32 * 1024;
    /**
     * 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, seven days; pruning deletes .pending files whose
     * lastModified is older than this.
     */
    public static final long MAX_PENDING_AGE_MS = 7L * 24L * 60L * 60L * 1000L;

    private static final String LOG_TAG = "VaJavaCrashCoverage";
    /**
     * Pruning deletes oldest records while 96 or more remain, so at most 95 are left before a
     * write, which brings the count back to 96.
     */
    private static final int MAX_PENDING_FILES = 96;
    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes; pruning deletes oldest records until existing .pending
     * bytes plus the incoming record fit.
     */
    private static final long MAX_PENDING_BYTES = 2L * 1024L * 1024L;
    /**
     * A limit in chars, not bytes, applied to each string field by truncateField().
     */
    private static final int MAX_FIELD_LENGTH = 4096;

    /**
     * Serializes prepareStore() calls only; persist() takes PERSIST_LOCK instead, so a preparation
     * and a write can overlap, each working on its own StoreState snapshot.
     */
    private static final Object STORE_LOCK = new Object();
    private static final Object PERSIST_LOCK = new Object();
    /**
     * Shared by newCoverageId() and probe file names, so both stay distinct within the process
     * even within the same millisecond.
     */
    private static final AtomicLong sequence = new AtomicLong();

    public enum StoreResult { READY, STORAGE_DEGRADED, FAILED }

    /**
     * One preparation's outcome, replaced as a whole so a reader of store never sees fields from
     * two different preparations.
     */
    private static final class StoreState {
        final File primaryDir;
        final File fallbackDir;
        final String hostProcess;
        final String guestPackage;
        final String guestProcess;
        final int userId;
        final int vuid;
        final int vpid;
        final boolean primaryReady;
        final boolean fallbackReady;
        final StoreResult result;

        StoreState(File primaryDir, File fallbackDir, String hostProcess,
                   String guestPackage, String guestProcess,
                   int userId, int vuid, int vpid,
                   boolean primaryReady, boolean fallbackReady,
                   StoreResult result) {
            this.primaryDir = primaryDir;
            this.fallbackDir = fallbackDir;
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
         * Used before any preparation and after invalid input: both directories are null and the
         * result is FAILED, so isUsable() returns false.
         */
        static StoreState unavailable() {
            return new StoreState(null, null, "unknown", null, null,
                    -1, -1, -1, false, false, StoreResult.FAILED);
        }

        /**
         * Rechecks isDirectory() at call time, so a directory removed after preparation stops
         * counting; either side being ready and still present is enough.
         */
        boolean isUsable() {
            return (primaryReady && primaryDir != null && primaryDir.isDirectory())
                    || (fallbackReady && fallbackDir != null && fallbackDir.isDirectory());
        }
    }

    /**
     * Volatile so persist() on any thread sees the latest snapshot without taking STORE_LOCK.
     */
    private static volatile StoreState store = StoreState.unavailable();

    private CoverageStore() {}

    /**
     * Null becomes an empty string; longer values keep their first 4096 chars, e.g. a 5000-char
     * class name is cut to 4096.
     */
    private static String truncateField(String value) {
        if (value == null) return "";
        return value.length() > MAX_FIELD_LENGTH
                ? value.substring(0, MAX_FIELD_LENGTH)
                : value;
    }

    /**
     * Three hex parts joined by dashes: current millis, pid, and the next counter value; e.g. pid
     * 4660 gives "1234" in the middle part.
     */
    private static String newCoverageId() {
        return Long.toHexString(System.currentTimeMillis())
                + "-"
                + Integer.toHexString(android.os.Process.myPid())
                + "-"
                + Long.toHexString(sequence.incrementAndGet());
    }

    /**
     * Tries SpaceRuntime's process name first, then the platform's Application.getProcessName(),
     * then the context's package name, and "unknown" when there is no context.
     */
    private static String resolveProcessName(Context context) {
        try {
            String value = SpaceRuntime.get().getProcessName();
            if (!TextUtils.isEmpty(value)) return value;
        } catch (Throwable ignored) {
        }
        String process = Application.getProcessName();
        if (!TextUtils.isEmpty(process)) return process;
        return context != null ? context.getPackageName() : "unknown";
    }

    /**
     * Result of the most recent preparation; FAILED until prepareStore() succeeds in probing a
     * directory.
     */
    public static StoreResult getStore() {
        return store.result;
    }

    // Creates the directory if needed and checks that a file can be written and synced in it.
    private static boolean probeDirectory(File dir) {
        try {
            if ((!dir.exists() && !dir.mkdirs()) || !dir.isDirectory()) {
                return false;
            }
            // The pid and a fresh counter value in the name keep probes from this and other
            // processes from reusing one file.
            File probe = new File(dir,
                    ".coverage_probe_" + android.os.Process.myPid()
                            + "_" + sequence.incrementAndGet());
            FileOutputStream output = null;
            try {
                output = new FileOutputStream(probe);
                output.write('H');
                output.flush();
                // The sync makes the probe check that data can be forced to storage, not only that
                // the file can be opened.
                output.getFD().sync();
                return true;
            } finally {
                // Close and delete run whether or not the write worked; an exception from close()
                // replaces the return value and reaches the outer catch, which returns false.
                if (output != null) output.close();
                probe.delete();
            }
        } catch (Throwable error) {
            LogHelper.warn(LOG_TAG,
                    "coverage directory self-test failed directory=%s error=%s",
                    dir,
                    error.getClass().getName());
            return false;
        }
    }

    /**
     * Every call replaces store, so the latest preparation wins; the result is READY when the
     * primary probe passes, STORAGE_DEGRADED when only the fallback passes, and FAILED when
     * neither does.
     */
    public static StoreResult prepareStore(Context context,
                                           int userId,
                                           String guestPackage,
                                           String guestProcess,
                                           int vuid,
                                           int vpid) {
        if (context == null || TextUtils.isEmpty(guestPackage)) {
            // Written without STORE_LOCK, so invalid input also discards any earlier usable
            // snapshot.
            store = StoreState.unavailable();
            return StoreResult.FAILED;
        }
        synchronized (STORE_LOCK) {
            // Prefers the application context for the files directories, falling back to the given
            // context when it has none.
            Context safeContext = context.getApplicationContext() != null
                    ? context.getApplicationContext()
                    : context;
            File primary = new File(safeContext.getFilesDir(), SPOOL_DIR);
            File fallback = new File(safeContext.getNoBackupFilesDir(), FALLBACK_SPOOL_DIR);
            // Whitelisting happens before probing; its failure is only logged and probing still
            // runs.
            whitelistDirectory(primary);
            whitelistDirectory(fallback);
            boolean primaryReady = probeDirectory(primary);
            boolean fallbackReady = probeDirectory(fallback);
            StoreResult result = primaryReady
                    ? StoreResult.READY
                    : fallbackReady ? StoreResult.STORAGE_DEGRADED : StoreResult.FAILED;
            // Published before pruning, so a concurrent persist() can already use the new
            // directories while old files are being trimmed.
            store = new StoreState(primary, fallback, resolveProcessName(safeContext),
                    guestPackage, guestProcess, userId, vuid, vpid,
                    primaryReady, fallbackReady, result);
            // Pruning with zero incoming bytes trims leftovers from earlier runs to the count,
            // size and age limits.
            if (primaryReady) prunePending(primary, 0L);
            if (fallbackReady) prunePending(fallback, 0L);
            LogHelper.info(LOG_TAG,
                    "coverage store prepared package=%s process=%s result=%s primary=%s fallback=%s",
                    guestPackage, guestProcess, result, primary, fallback);
            return result;
        }
    }

    // Removes stale files, then the oldest pending records until count and size limits fit the incoming bytes.
    private static void prunePending(File directory, long incomingBytes) {
        // A missing or non-directory path is ignored rather than created here.
        if (directory == null || !directory.isDirectory()) return;
        try {
            long now = System.currentTimeMillis();
            File[] files = directory.listFiles();
            // listFiles() returns null on an I/O error, which ends pruning without changes.
            if (files == null) return;
            List<File> pending = new ArrayList<>();
            long pendingBytes = 0L;
            for (File file : files) {
                String name = file.getName();
                if (name.endsWith(".tmp")) {
                    // .tmp files older than one hour (3,600,000 ms) are deleted; younger ones are
                    // left in place and never counted toward the limits.
                    if (now - file.lastModified() > 3600000L) {
                        file.delete();
                    }
                    continue;
                }
                // Files with any other suffix are left untouched and not counted.
                if (!name.endsWith(".pending")) continue;
                if (now - file.lastModified() > MAX_PENDING_AGE_MS) {
                    file.delete();
                    continue;
                }
                pending.add(file);
                pendingBytes += Math.max(0L, file.length());
            }
            // Oldest first by lastModified, which writeRecord() sets to each record's timestamp,
            // so deletion follows record time.
            Collections.sort(pending,
                    Comparator.comparingLong(File::lastModified));
            int index = 0;
            // Example: 100 pending files and a small total delete indexes 0 to 4; at index 5 only
            // 95 remain, below 96, and the loop stops.
            while (index < pending.size()
                    && (pending.size() - index >= MAX_PENDING_FILES
                    || pendingBytes + incomingBytes > MAX_PENDING_BYTES)) {
                File oldest = pending.get(index++);
                long length = Math.max(0L, oldest.length());
                // The index advances even when delete() fails, so an undeletable file is skipped
                // and its bytes stay counted.
                if (oldest.delete()) {
                    pendingBytes -= length;
                }
            }
        } catch (Throwable error) {
            LogHelper.warn(LOG_TAG,
                    "unable to prune coverage directory=%s error=%s",
                    directory,
                    error.getClass().getName());
        }
    }

    /**
     * Returns the written .pending file, or null when the store is unusable or both directories
     * fail.
     */
    public static File persist(String stage,
                               String result,
                               boolean preHandlerReadbackOwned,
                               boolean terminalOwnershipReady,
                               String trustedPreHandlerClass,
                               String trustedDefaultHandlerClass) {
        // Reads the volatile field once, so every step below uses one consistent snapshot even if
        // prepareStore() replaces it meanwhile.
        StoreState state = store;
        if (!state.isUsable()) {
            LogHelper.error(LOG_TAG,
                    "coverage store unavailable stage=%s result=%s",
                    stage,
                    result);
            return null;
        }
        // Holds one lock across id creation, pruning and writing, so one record's prune-then-write
        // steps never interleave with another's.
        synchronized (PERSIST_LOCK) {
            String coverageId = newCoverageId();
            File file = null;
            if (state.primaryReady) {
                file = writeRecord(state, state.primaryDir, "HOST_FILES",
                        coverageId, stage, result, preHandlerReadbackOwned,
                        terminalOwnershipReady, trustedPreHandlerClass,
                        trustedDefaultHandlerClass);
            }
            // The fallback is tried both when the primary is not ready and when its write returned
            // null; both attempts reuse the same coverageId.
            if (file == null && state.fallbackReady) {
                file = writeRecord(state, state.fallbackDir,
                        "HOST_NO_BACKUP_FALLBACK", coverageId, stage, result,
                        preHandlerReadbackOwned, terminalOwnershipReady,
                        trustedPreHandlerClass, trustedDefaultHandlerClass);
            }
            if (file != null) {
                LogHelper.info(LOG_TAG,
                        "coverage persisted id=%s stage=%s result=%s owned=%s terminal=%s file=%s",
                        coverageId, stage, result, preHandlerReadbackOwned,
                        terminalOwnershipReady, file);
            } else {
                LogHelper.error(LOG_TAG,
                        "coverage persistence failed id=%s stage=%s result=%s",
                        coverageId, stage, result);
            }
            return file;
        }
    }

    /**
     * Any Throwable from the native call, including a missing native library, is logged and
     * ignored so preparation goes on to probing.
     */
    private static void whitelistDirectory(File directory) {
        try {
            NativeEngine.whitelist(directory.getAbsolutePath(), true);
        } catch (Throwable error) {
            LogHelper.warn(LOG_TAG,
                    "unable to whitelist coverage directory=%s error=%s",
                    directory,
                    error.getClass().getName());
        }
    }

    // Writes the record to a .tmp file, syncs it and renames it to .pending.
    private static File writeRecord(StoreState state,
                                    File directory,
                                    String backend,
                                    String coverageId,
                                    String stage,
                                    String result,
                                    boolean preHandlerReadbackOwned,
                                    boolean terminalOwnershipReady,
                                    String trustedPreHandlerClass,
                                    String trustedDefaultHandlerClass) {
        // Stays null until the name is built, so the final cleanup skips failures that happen
        // before any file exists.
        File temporary = null;
        try {
            JSONObject json = new JSONObject();
            // One timestamp feeds the record field, the file name and the file's lastModified.
            long timestamp = System.currentTimeMillis();
            json.put("magic", MAGIC);
            json.put("schemaVersion", SCHEMA_VERSION);
            json.put("coverageId", coverageId);
            json.put("timestampMs", timestamp);
            json.put("stage", truncateField(stage));
            json.put("installResult", truncateField(result));
            json.put("preHandlerReadbackOwned", preHandlerReadbackOwned);
            json.put("terminalOwnershipReady", terminalOwnershipReady);
            json.put("trustedPreHandlerClass", truncateField(trustedPreHandlerClass));
            json.put("trustedDefaultHandlerClass", truncateField(trustedDefaultHandlerClass));
            json.put("guestPackage", truncateField(state.guestPackage));
            json.put("guestProcess", truncateField(state.guestProcess));
            json.put("hostProcess", truncateField(state.hostProcess));
            json.put("sdkInt", Build.VERSION.SDK_INT);
            json.put("pid", android.os.Process.myPid());
            json.put("userId", state.userId);
            json.put("vuid", state.vuid);
            json.put("vpid", state.vpid);
            json.put("coverageStoreResult", state.result.name());
            json.put("storageBackend", backend);
            // Every record is written with an attempt count of zero.
            json.put("attemptCount", 0);

            byte[] payload = json.toString().getBytes(StandardCharsets.UTF_8);
            // A record over 32 KiB returns null without touching the directory; persist() then
            // moves on to the fallback if it is ready.
            if (payload.length <= 0 || payload.length > MAX_PAYLOAD_BYTES) {
                return null;
            }
            // Prunes with this record's size counted, so the directory stays under 2 MiB once the
            // new file is added.
            prunePending(directory, payload.length);
            // Name is timestamp, pid and coverageId joined by underscores, so .tmp and .pending
            // files of one record share a base name.
            String base = timestamp
                    + "_"
                    + android.os.Process.myPid()
                    + "_"
                    + coverageId;
            temporary = new File(directory, base + ".tmp");
            File pending = new File(directory, base + ".pending");
            FileOutputStream output = null;
            try {
                output = new FileOutputStream(temporary);
                output.write(payload);
                output.flush();
                // Synced before the rename, so a file that appears as .pending already has its
                // full contents on storage.
                output.getFD().sync();
            } finally {
                if (output != null) output.close();
            }
            // A failed rename returns null, and the finally block removes the leftover .tmp file.
            if (!temporary.renameTo(pending)) {
                return null;
            }
            // Resets lastModified to the record's timestamp for pruning order; its boolean result
            // is ignored.
            pending.setLastModified(timestamp);
            return pending;
        } catch (Throwable error) {
            LogHelper.error(LOG_TAG,
                    "write coverage failed directory=%s error=%s",
                    directory,
                    error.getClass().getName());
        } finally {
            // After a successful rename the .tmp name no longer exists, so only files from failed
            // writes are deleted here.
            if (temporary != null && temporary.exists()) {
                temporary.delete();
            }
        }
        return null;
    }
}
