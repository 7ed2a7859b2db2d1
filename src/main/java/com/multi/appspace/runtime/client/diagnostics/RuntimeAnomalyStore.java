/*
 * Keeps a per-process spool on disk for anomaly reports and framework identity snapshots. A
 * prepare call picks a role, a primary directory under the app files dir and a fallback under the
 * no-backup files dir. It probes both by writing a test file and publishes the outcome as an
 * immutable snapshot in a volatile field. Writers read that snapshot once, write under a shared
 * lock through a synced temp file that is then renamed, and use the fallback only when the primary
 * is not ready or its write fails. Before a prepare call succeeds, anomaly writes return null and
 * add to the failure counter, and identity writes return false.
 */
package com.multi.appspace.runtime.client.diagnostics;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;

import com.multi.appspace.runtime.client.NativeEngine;
import com.multi.appspace.runtime.client.core.SpaceRuntime;
import com.multi.appspace.runtime.helper.utils.LogHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public final class RuntimeAnomalyStore {
    private static final String TAG = "RuntimeAnomalyStore";

    /**
     * Spool directories used only by the runtime server role; listSpoolDirs also scans them from
     * any role.
     */
    public static final String X_PRIMARY_SPOOL_DIR = "x_runtime_anomaly_spool";

    public static final String X_FALLBACK_SPOOL_DIR = "x_runtime_anomaly_spool_fallback";

    /**
     * Spool directories for guest processes; prepareGuest always passes both to whitelistDirectory
     * before probing.
     */
    public static final String GUEST_PRIMARY_SPOOL_DIR = "guest_runtime_anomaly_spool";

    public static final String GUEST_FALLBACK_SPOOL_DIR = "guest_runtime_anomaly_spool_fallback";

    /**
     * Role labels copied into each snapshot, each report and the identity key.
     */
    public static final String ROLE_HOST_BOOTSTRAP = "HOST_BOOTSTRAP";

    public static final String ROLE_HOST_MAIN = "HOST_MAIN";

    public static final String ROLE_RUNTIME_SERVER = "RUNTIME_SERVER";

    public static final String ROLE_GUEST_APP = "GUEST_APP";

    /**
     * Identity snapshot files are named prefix + two hex hashes + this suffix, and
     * pruneIdentitySnapshots only touches files that match both ends.
     */
    public static final String IDENTITY_FILE_PREFIX = "framework_identity_boundary_v1_";

    public static final String JSON_SUFFIX = ".json";

    /**
     * Unprefixed spool directories shared by the bootstrap and host main roles.
     */
    public static final String PRIMARY_SPOOL_DIR = "runtime_anomaly_spool";
    public static final String FALLBACK_SPOOL_DIR = "runtime_anomaly_spool_fallback";
    /**
     * Size budget per directory of 4 * 1024 * 1024 = 4,194,304 bytes of pending records, checked
     * together with the record about to be written.
     */
    private static final long MAX_SPOOL_BYTES = 4L * 1024L * 1024L;
    /**
     * Pruning stops only once fewer than this many pending files remain, so a directory holds at
     * most 95 before a write adds one.
     */
    private static final int MAX_PENDING_FILES = 96;
    /**
     * Temp files older than one hour (3,600,000 ms) are deleted by pruning; younger ones are left
     * alone.
     */
    private static final long TMP_MAX_AGE_MS = 60L * 60L * 1000L;
    /**
     * Newest identity snapshots kept per directory after the seven-day age cut.
     */
    private static final int MAX_IDENTITY_SNAPSHOTS = 32;

    /**
     * READY means the primary directory passed its self-test, STORAGE_DEGRADED means only the
     * fallback did, and FAILED means neither did or the store was never prepared.
     */
    public enum StoreState {
        READY,
        STORAGE_DEGRADED,
        FAILED
    }

    /**
     * Serializes every spool write and the failure counter update, so pruning and writing in one
     * directory never interleave within this process.
     */
    private static final Object WRITE_LOCK = new Object();
    /**
     * Serializes the prepare calls so two threads cannot probe and publish snapshots at the same
     * time.
     */
    private static final Object CONTEXT_LOCK = new Object();
    /**
     * Shared by probe file names and anomaly ids, so both stay unique within the process even when
     * written in the same millisecond.
     */
    private static final AtomicLong sequence = new AtomicLong();

    /**
     * Swapped as a whole, never mutated; readers copy the reference once and see one consistent
     * set of directories and readiness flags.
     */
    private static volatile StoreSnapshot activeStore = StoreSnapshot.createUnbound();
    /**
     * Counts anomaly writes that found no usable store or failed in both directories; identity
     * snapshot failures are not counted.
     */
    private static volatile long storeFailureCount;

    private RuntimeAnomalyStore() {
    }

    /**
     * Joined with '|' and a null guest package prints as "null"; for example the unbound store
     * gives "UNBOUND|null|-1|" followed by the SDK level.
     */
    static String currentIdentityKey() {
        StoreSnapshot snapshot = activeStore;
        return snapshot.role + '|'
                + snapshot.guestPackage + '|'
                + snapshot.versionCode + '|'
                + Build.VERSION.SDK_INT;
    }

    /**
     * The three host entry points differ only in role and directory names, and all pass false so
     * no host directory is whitelisted.
     */
    public static StoreState initForBootstrap(Context context) {
        return prepareStore(context, ROLE_HOST_BOOTSTRAP, PRIMARY_SPOOL_DIR, FALLBACK_SPOOL_DIR, false);
    }

    public static StoreState initForHostMain(Context context) {
        return prepareStore(context, ROLE_HOST_MAIN, PRIMARY_SPOOL_DIR, FALLBACK_SPOOL_DIR, false);
    }

    public static StoreState initForRuntimeServer(Context context) {
        return prepareStore(context,
                ROLE_RUNTIME_SERVER,
                X_PRIMARY_SPOOL_DIR,
                X_FALLBACK_SPOOL_DIR,
                false);
    }

    /**
     * Binds the store to one guest process and returns the probed state; the guest ids are only
     * copied into reports and the identity file name.
     */
    public static StoreState prepareGuest(Context context,
                                          int guestUid,
                                          String guestPackage,
                                          String guestProcess,
                                          int guestPid,
                                          int guestUserId) {
        // Without a context or a package, the store is reset to unbound so later writes fail fast
        // instead of using an older binding.
        if (context == null || TextUtils.isEmpty(guestPackage)) {
            activeStore = StoreSnapshot.createUnbound();
            return StoreState.FAILED;
        }
        synchronized (CONTEXT_LOCK) {
            // Directories come from the application context when it exists, so their paths do not
            // depend on which Context was passed in.
            Context appContext = toApplicationContext(context);
            File primary = new File(appContext.getFilesDir(), GUEST_PRIMARY_SPOOL_DIR);
            File fallback = new File(appContext.getNoBackupFilesDir(), GUEST_FALLBACK_SPOOL_DIR);
            whitelistDirectory(primary);
            whitelistDirectory(fallback);
            // Readiness starts false with FAILED; probeStores returns a copy holding the real
            // values.
            StoreSnapshot snapshot = new StoreSnapshot(primary,
                    fallback,
                    "HOST_FILES",
                    "HOST_NO_BACKUP_FALLBACK",
                    ROLE_GUEST_APP,
                    resolveProcessName(appContext),
                    guestPackage,
                    guestProcess,
                    guestUid,
                    guestPid,
                    guestUserId,
                    readVersionCode(appContext),
                    readVersionName(appContext),
                    false,
                    false,
                    StoreState.FAILED);
            // Published before logging, so the log and the return value read the state other
            // threads now see.
            activeStore = probeStores(snapshot);
            LogHelper.e(TAG,
                    "guest anomaly store prepared package=%s process=%s result=%s primary=%s fallback=%s",
                    guestPackage,
                    guestProcess,
                    activeStore.result,
                    primary,
                    fallback);
            return activeStore.result;
        }
    }

    /**
     * clearSpoolBoundary only decides whether both directories go through whitelistDirectory
     * before probing.
     */
    private static StoreState prepareStore(Context context,
                                           String role,
                                           String primaryDir,
                                           String fallbackDir,
                                           boolean clearSpoolBoundary) {
        if (context == null) {
            activeStore = StoreSnapshot.createUnbound();
            return StoreState.FAILED;
        }
        synchronized (CONTEXT_LOCK) {
            Context appContext = toApplicationContext(context);
                File primary = new File(appContext.getFilesDir(), primaryDir);
                File fallback = new File(appContext.getNoBackupFilesDir(), fallbackDir);
                if (clearSpoolBoundary) {
                    whitelistDirectory(primary);
                    whitelistDirectory(fallback);
                }
                // Host roles carry no guest, so the guest package and process are null and the
                // three guest ids are -1.
                StoreSnapshot snapshot = new StoreSnapshot(primary,
                    fallback,
                    "HOST_FILES",
                    "HOST_NO_BACKUP_FALLBACK",
                    role,
                    resolveProcessName(appContext),
                    null,
                    null,
                    -1,
                    -1,
                    -1,
                    readVersionCode(appContext),
                    readVersionName(appContext),
                    false,
                    false,
                    StoreState.FAILED);
                activeStore = probeStores(snapshot);
                LogHelper.e(TAG,
                    "anomaly store prepared role=%s process=%s result=%s primary=%s fallback=%s",
                    role,
                    activeStore.processName,
                    activeStore.result,
                    primary,
                    fallback);
                return activeStore.result;
            }
    }

    /**
     * Both directories are tested even when the primary passes, so fallbackReady is real; for
     * example a failing primary with a working fallback gives STORAGE_DEGRADED.
     */
    private static StoreSnapshot probeStores(StoreSnapshot base) {
        boolean primaryReady = selfTestDirectory(base.primaryDir);
        boolean fallbackReady = selfTestDirectory(base.fallbackDir);
        StoreState result = primaryReady
                ? StoreState.READY
                : fallbackReady ? StoreState.STORAGE_DEGRADED : StoreState.FAILED;
        // Pruning with zero incoming bytes drops stale temp files, expired records and any excess
        // over the count or size budget left from earlier runs.
        if (primaryReady) {
            pruneDirectory(base.primaryDir, 0L);
        }
        if (fallbackReady) {
            pruneDirectory(base.fallbackDir, 0L);
        }
        return base.withReadiness(primaryReady, fallbackReady, result);
    }

    /**
     * Returns the new .pending file, or null when no directory is usable or both writes fail.
     */
    static File persistAnomaly(String code,
                               RuntimeAnomaly.Severity severity,
                               Throwable throwable,
                               DiagnosticEvent event,
                               String fingerprint,
                               int suppressedCount) {
        // Read once so a concurrent prepare call cannot switch directories halfway through the
        // primary and fallback attempts.
        StoreSnapshot snapshot = activeStore;
        // isUsable also checks that a directory still exists, so one removed after probing makes
        // the store unusable here.
        if (!snapshot.isUsable()) {
            synchronized (WRITE_LOCK) {
                storeFailureCount++;
            }
            LogHelper.i(TAG, "anomaly store unavailable code=%s severity=%s role=%s",
                    code, severity, snapshot.role);
            return null;
        }
        synchronized (WRITE_LOCK) {
            // One id per anomaly, reused if the write falls back, so a record keeps its id
            // whichever directory holds it.
            String id = newAnomalyId(code);
            File record = null;
            if (snapshot.primaryReady) {
                record = writeRecord(snapshot,
                        snapshot.primaryDir,
                        snapshot.primaryName,
                        id,
                        code,
                        severity,
                        throwable,
                        event,
                        fingerprint,
                        suppressedCount);
            }
            // The fallback is tried only after the primary produced no file, so a record is
            // written to at most one directory.
            if (record == null && snapshot.fallbackReady) {
                record = writeRecord(snapshot,
                        snapshot.fallbackDir,
                        snapshot.fallbackName,
                        id,
                        code,
                        severity,
                        throwable,
                        event,
                        fingerprint,
                        suppressedCount);
            }
            if (record == null) {
                storeFailureCount++;
                LogHelper.i(TAG, "anomaly persistence failed id=%s code=%s role=%s",
                        id, code, snapshot.role);
            } else {
                LogHelper.e(TAG,
                        "anomaly persisted id=%s code=%s severity=%s count=%d role=%s file=%s",
                        id,
                        code,
                        severity,
                        suppressedCount,
                        snapshot.role,
                        record);
            }
            return record;
        }
    }

    /**
     * Builds the report, checks its size, makes room and writes it as base.tmp before renaming it
     * to base.pending, returning null on any failure.
     */
    private static File writeRecord(StoreSnapshot store,
                                    File directory,
                                    String storageMode,
                                    String id,
                                    String code,
                                    RuntimeAnomaly.Severity severity,
                                    Throwable throwable,
                                    DiagnosticEvent event,
                                    String fingerprint,
                                    int suppressedCount) {
        File temporary = null;
        try {
            // Wall-clock and uptime are both taken, and the store fields fix role, process and
            // version into the record.
            AnomalyReport report = new AnomalyReport(id,
                    code,
                    severity,
                    System.currentTimeMillis(),
                    SystemClock.uptimeMillis(),
                    store.role,
                    store.processName,
                    store.guestPackage,
                    store.guestProcess,
                    store.guestUid,
                    store.guestPid,
                    store.guestUserId,
                    store.versionCode,
                    store.versionName,
                    Build.VERSION.SDK_INT,
                    Build.MANUFACTURER,
                    Build.MODEL,
                    storageMode,
                    fingerprint,
                    suppressedCount,
                    throwable,
                    event);
            byte[] payload = report.toBytes();
            // Payloads outside 1 to 65,536 bytes are dropped without touching the directory.
            if (payload.length <= 0 || payload.length > 65536) {
                return null;
            }
            // Passing the payload size makes pruning free room for this record within the 4 MiB
            // budget before it is written.
            pruneDirectory(directory, payload.length);
            long timestamp = System.currentTimeMillis();
            // Starting with the millisecond time makes names sort by creation, and the pid keeps
            // names apart when processes share a directory.
            String base = timestamp + "_" + Process.myPid() + "_" + id;
            temporary = new File(directory, base + ".tmp");
            File target = new File(directory, base + ".pending");
            FileOutputStream output = null;
            try {
                output = new FileOutputStream(temporary);
                output.write(payload);
                output.flush();
                // The data is synced before the rename, so a .pending file never shows up with
                // partial contents.
                output.getFD().sync();
            } finally {
                if (output != null) {
                    output.close();
                }
            }
            // A failed rename leaves the temp file, which the finally block deletes.
            if (!temporary.renameTo(target)) {
                return null;
            }
            // The modification time is set to the time in the name, which is the key
            // pruneDirectory sorts and ages records by.
            target.setLastModified(timestamp);
            return target;
        } catch (Throwable t) {
            LogHelper.i(TAG, "write anomaly failed directory=%s code=%s error=%s",
                    directory, code, t.getClass().getName());
            return null;
        } finally {
            // Runs on every path, so a temp file survives only if its delete fails, and then
            // pruning removes it after an hour.
            if (temporary != null && temporary.exists()) {
                temporary.delete();
            }
        }
    }

    /**
     * Accepts 1 to 524,288 bytes and overwrites the single snapshot file for the current package
     * and process pair, primary first.
     */
    static boolean persistIdentitySnapshot(byte[] payload) {
        if (payload == null || payload.length <= 0 || payload.length > (512 * 1024)) {
            return false;
        }
        StoreSnapshot snapshot = activeStore;
        if (!snapshot.isUsable()) {
            return false;
        }
        synchronized (WRITE_LOCK) {
            // The name depends only on the snapshot, so each new payload replaces the previous one
            // instead of adding a file.
            String fileName = identityFileName(snapshot);
            if (snapshot.primaryReady
                    && writeIdentitySnapshot(snapshot.primaryDir, fileName, payload)) {
                return true;
            }
            return snapshot.fallbackReady
                    && writeIdentitySnapshot(snapshot.fallbackDir, fileName, payload);
        }
    }

    /**
     * Hashes the guest package and the guest and host process names; for example a null guest
     * package hashes "" to "0", and with no guest process and process name "x" the second hash is
     * of "|x", 3964, giving framework_identity_boundary_v1_0_f7c.json.
     */
    private static String identityFileName(StoreSnapshot snapshot) {
        String package_ = nullToEmpty(snapshot.guestPackage);
        String process = nullToEmpty(snapshot.guestProcess) + '|'
                + nullToEmpty(snapshot.processName);
        return IDENTITY_FILE_PREFIX
                + Integer.toHexString(package_.hashCode())
                + '_'
                + Integer.toHexString(process.hashCode())
                + JSON_SUFFIX;
    }

    /**
     * Creates the directory when needed, writes and syncs a .tmp file, then moves it onto the
     * target name and prunes old snapshots.
     */
    private static boolean writeIdentitySnapshot(File directory,
                                                 String fileName,
                                                 byte[] payload) {
        if (directory == null) {
            return false;
        }
        File temporary = null;
        try {
            if (!directory.exists() && !directory.mkdirs()) {
                return false;
            }
            if (!directory.isDirectory()) {
                return false;
            }
            temporary = new File(directory, fileName + ".tmp");
            File target = new File(directory, fileName);
            FileOutputStream output = null;
            try {
                output = new FileOutputStream(temporary);
                output.write(payload);
                output.flush();
                output.getFD().sync();
            } finally {
                if (output != null) {
                    output.close();
                }
            }
            // The old file is deleted first so the rename never has to replace an existing file;
            // if that delete fails the write reports false.
            if (target.exists() && !target.delete()) {
                return false;
            }
            if (!temporary.renameTo(target)) {
                return false;
            }
            target.setLastModified(System.currentTimeMillis());
            // Pruning runs only after a successful rename, so the new file, holding the latest
            // time, is among those kept.
            pruneIdentitySnapshots(directory);
            return true;
        } catch (Throwable t) {
            LogHelper.i(TAG,
                    "framework identity snapshot write failed error=%s",
                    t.getClass().getName());
            return false;
        } finally {
            if (temporary != null && temporary.exists()) {
                temporary.delete();
            }
        }
    }

    /**
     * Lists the six possible spool paths for every role, whether or not they exist; a null context
     * makes toApplicationContext throw.
     */
    public static List<File> listSpoolDirs(Context context) {
        Context appContext = toApplicationContext(context);
        ArrayList<File> directories = new ArrayList<>();
        addSpoolDir(directories, appContext.getFilesDir(), PRIMARY_SPOOL_DIR);
        addSpoolDir(directories, appContext.getNoBackupFilesDir(), FALLBACK_SPOOL_DIR);
        addSpoolDir(directories, appContext.getFilesDir(), X_PRIMARY_SPOOL_DIR);
        addSpoolDir(directories, appContext.getNoBackupFilesDir(), X_FALLBACK_SPOOL_DIR);
        addSpoolDir(directories, appContext.getFilesDir(), GUEST_PRIMARY_SPOOL_DIR);
        addSpoolDir(directories, appContext.getNoBackupFilesDir(), GUEST_FALLBACK_SPOOL_DIR);
        return directories;
    }

    /**
     * One-line state dump read from a single snapshot; the failure count is read separately and
     * can be newer.
     */
    public static String describeState() {
        StoreSnapshot snapshot = activeStore;
        return "role=" + snapshot.role
                + " result=" + snapshot.result
                + " process=" + snapshot.processName
                + " guest=" + nullToEmpty(snapshot.guestPackage)
                + " primaryReady=" + snapshot.primaryReady
                + " fallbackReady=" + snapshot.fallbackReady
                + " storeFailures=" + storeFailureCount;
    }

    /**
     * Counts .pending files and their bytes across all six directories, so records left by other
     * roles are included.
     */
    public static String pendingSummary(Context context) {
        int count = 0;
        long bytes = 0L;
        for (File directory : listSpoolDirs(context)) {
            for (File file : listFilesSafe(directory)) {
                if (file.isFile() && file.getName().endsWith(".pending")) {
                    count++;
                    bytes += Math.max(0L, file.length());
                }
            }
        }
        return "pending=" + count + " bytes=" + bytes;
    }

    public static long getStoreFailureCount() {
        return storeFailureCount;
    }

    /**
     * A null parent directory is skipped, so the list can hold fewer than six entries.
     */
    private static void addSpoolDir(List<File> directories, File parent, String child) {
        if (parent != null) {
            directories.add(new File(parent, child));
        }
    }

    // Verifies the directory is writable by creating, syncing and removing a probe file.
    private static boolean selfTestDirectory(File directory) {
        if (directory == null) {
            return false;
        }
        File probe = null;
        try {
            if (!directory.exists() && !directory.mkdirs()) {
                return false;
            }
            if (!directory.isDirectory()) {
                return false;
            }
            // Hidden name with pid and sequence, so concurrent probes never collide and the file
            // is not taken for a record.
            probe = new File(directory,
                    ".writer_probe_" + Process.myPid() + "_" + sequence.incrementAndGet());
            FileOutputStream output = null;
            try {
                output = new FileOutputStream(probe);
                output.write('A');
                output.flush();
                output.getFD().sync();
            } finally {
                if (output != null) {
                    output.close();
                }
            }
            // Success means a byte reached the disk through sync; the probe is deleted in finally
            // either way.
            return true;
        } catch (Throwable t) {
            LogHelper.i(TAG, "anomaly directory self-test failed directory=%s error=%s",
                    directory, t.getClass().getName());
            return false;
        } finally {
            if (probe != null && probe.exists()) {
                probe.delete();
            }
        }
    }

    /**
     * Deletes temp files older than an hour and records older than seven days, then the oldest
     * records until both budgets fit; errors are only logged.
     */
    private static void pruneDirectory(File directory, long incomingBytes) {
        if (directory == null || !directory.isDirectory()) {
            return;
        }
        try {
            long now = System.currentTimeMillis();
            File[] files = listFilesSafe(directory);
            ArrayList<File> pending = new ArrayList<>();
            long total = 0L;
            for (File file : files) {
                String name = file.getName();
                // Temp files never count toward the budget and are removed only once old, so a
                // write in progress is not deleted.
                if (name.endsWith(".tmp")) {
                    if (now - file.lastModified() > TMP_MAX_AGE_MS) {
                        file.delete();
                    }
                    continue;
                }
                if (!name.endsWith(".pending")) {
                    continue;
                }
                // Seven days is 604,800,000 ms; expired records are deleted without counting
                // toward the total.
                if (now - file.lastModified() > (7L * 24L * 60L * 60L * 1000L)) {
                    file.delete();
                    continue;
                }
                pending.add(file);
                total += Math.max(0L, file.length());
            }
            // Oldest first, so the loop below deletes from the start of the list.
            pending.sort(Comparator.comparingLong(File::lastModified));
            // Drop the oldest records until both the count and the size budget (including the incoming record) fit.
            int index = 0;
            // For example 96 pending totalling 1,000,000 bytes: 96 - 0 >= 96 deletes the oldest,
            // then 95 < 96 and the size fits, so 95 remain.
            while (index < pending.size()
                    && (pending.size() - index >= MAX_PENDING_FILES
                    || total + incomingBytes > MAX_SPOOL_BYTES)) {
                File victim = pending.get(index);
                long victimBytes = Math.max(0L, victim.length());
                // Total drops only for files really deleted, so a failed delete keeps its bytes in
                // the budget.
                if (victim.delete()) {
                    total -= victimBytes;
                }
                index++;
            }
        } catch (Throwable t) {
            LogHelper.i(TAG, "unable to prune anomaly directory=%s error=%s",
                    directory, t.getClass().getName());
        }
    }

    /**
     * Deletes matching snapshots older than seven days, then the oldest beyond 32; for example 35
     * left gives excess 3 and the three oldest go.
     */
    private static void pruneIdentitySnapshots(File directory) {
        File[] files = listFilesSafe(directory);
        ArrayList<File> candidates = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (File file : files) {
            String name = file.getName();
            if (file.isFile()
                    && name.startsWith(IDENTITY_FILE_PREFIX)
                    && name.endsWith(JSON_SUFFIX)) {
                if (now - file.lastModified() > (7L * 24L * 60L * 60L * 1000L)) {
                    file.delete();
                } else {
                    candidates.add(file);
                }
            }
        }
        candidates.sort(Comparator.comparingLong(File::lastModified));
        int excess = Math.max(0, candidates.size() - MAX_IDENTITY_SNAPSHOTS);
        for (int index = 0; index < excess; index++) {
            candidates.get(index).delete();
        }
    }

    /**
     * Hex of time, pid, sequence and the code's hash joined by '-'; a null code hashes to 0,
     * ending the id in "-0".
     */
    private static String newAnomalyId(String code) {
        return Long.toHexString(System.currentTimeMillis())
                + '-'
                + Integer.toHexString(Process.myPid())
                + '-'
                + Long.toHexString(sequence.incrementAndGet())
                + '-'
                + Integer.toHexString(code != null ? code.hashCode() : 0);
    }

    /**
     * Falls back to the given context when it has no application context; null is rejected here.
     */
    private static Context toApplicationContext(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context == null");
        }
        Context app = context.getApplicationContext();
        return app != null ? app : context;
    }

    /**
     * Prefers the runtime's own process name, then the platform process name, then the package
     * name; any error from the runtime lookup is swallowed.
     */
    private static String resolveProcessName(Context context) {
        try {
            String native_ = SpaceRuntime.get().getCurrentProcessName();
            if (!TextUtils.isEmpty(native_)) {
                return native_;
            }
        } catch (Throwable ignored) {
        }
        String runtime = Application.getProcessName();
        if (!TextUtils.isEmpty(runtime)) {
            return runtime;
        }
        return context != null ? context.getPackageName() : "unknown";
    }

    private static String nullToEmpty(String value) {
        return value != null ? value : "";
    }

    /**
     * Any failure, including a missing package, gives -1, the same value an unbound store reports.
     */
    private static long readVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return info.getLongVersionCode();
        } catch (Throwable ignored) {
            return -1L;
        }
    }

    /**
     * A missing name or a lookup failure gives an empty string, never null.
     */
    private static String readVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return info.versionName != null ? info.versionName : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Always returns an array, empty for a null directory, a listing error or an exception.
     */
    private static File[] listFilesSafe(File directory) {
        try {
            File[] files = directory != null ? directory.listFiles() : null;
            return files != null ? files : new File[0];
        } catch (Throwable ignored) {
            return new File[0];
        }
    }

    /**
     * Creates the parent directory first and passes the absolute path to NativeEngine.whitelist;
     * failures are logged and do not stop preparation.
     */
    private static void whitelistDirectory(File directory) {
        try {
            File parent = directory.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            NativeEngine.whitelist(directory.getAbsolutePath(), true);
        } catch (Throwable t) {
            LogHelper.i(TAG, "unable to whitelist anomaly directory=%s error=%s",
                    directory, t.getClass().getName());
        }
    }

    /**
     * Immutable set of directories, identity fields and probe results; a new one is made for every
     * change and published through activeStore.
     */
    private static final class StoreSnapshot {
        final File primaryDir;
        final File fallbackDir;
        /**
         * Storage mode labels written into each report to show which directory held it.
         */
        final String primaryName;
        final String fallbackName;
        final String role;
        final String processName;
        final String guestPackage;
        final String guestProcess;
        final int guestUid;
        final int guestPid;
        final int guestUserId;
        final long versionCode;
        final String versionName;
        final boolean primaryReady;
        final boolean fallbackReady;
        final StoreState result;

        StoreSnapshot(File primaryDir,
                      File fallbackDir,
                      String primaryName,
                      String fallbackName,
                      String role,
                      String processName,
                      String guestPackage,
                      String guestProcess,
                      int guestUid,
                      int guestPid,
                      int guestUserId,
                      long versionCode,
                      String versionName,
                      boolean primaryReady,
                      boolean fallbackReady,
                      StoreState result) {
            this.primaryDir = primaryDir;
            this.fallbackDir = fallbackDir;
            this.primaryName = primaryName;
            this.fallbackName = fallbackName;
            this.role = role;
            this.processName = processName;
            this.guestPackage = guestPackage;
            this.guestProcess = guestProcess;
            this.guestUid = guestUid;
            this.guestPid = guestPid;
            this.guestUserId = guestUserId;
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.primaryReady = primaryReady;
            this.fallbackReady = fallbackReady;
            this.result = result;
        }

        /**
         * No directories and FAILED, so isUsable is false and every write refuses at once.
         */
        static StoreSnapshot createUnbound() {
            return new StoreSnapshot(null,
                    null,
                    "NONE",
                    "NONE",
                    "UNBOUND",
                    "unknown",
                    null,
                    null,
                    -1,
                    -1,
                    -1,
                    -1L,
                    "",
                    false,
                    false,
                    StoreState.FAILED);
        }

        /**
         * Checks the probe flag and that the directory still exists at call time.
         */
        boolean isUsable() {
            return (primaryReady && primaryDir != null && primaryDir.isDirectory())
                    || (fallbackReady && fallbackDir != null && fallbackDir.isDirectory());
        }

        /**
         * Copies every identity and path field and replaces only the three probe results.
         */
        StoreSnapshot withReadiness(boolean primaryReady,
                                    boolean fallbackReady,
                                    StoreState result) {
            return new StoreSnapshot(primaryDir,
                    fallbackDir,
                    primaryName,
                    fallbackName,
                    role,
                    processName,
                    guestPackage,
                    guestProcess,
                    guestUid,
                    guestPid,
                    guestUserId,
                    versionCode,
                    versionName,
                    primaryReady,
                    fallbackReady,
                    result);
        }
    }
}
