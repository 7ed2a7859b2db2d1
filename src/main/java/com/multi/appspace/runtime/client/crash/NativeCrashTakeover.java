/*
 * Prepares a native component for the current process by creating a spool directory under the app
 * files dir, naming a slot file in it, and passing that path with package, process and id values
 * to a native call. The outcome is kept in an immutable CrashState held in a volatile field, and
 * only a positive native code binds that state to the current pid. Once bound, prepare() returns
 * the stored result for the same session and PROCESS_ALREADY_BOUND for any other, while failed
 * attempts leave the pid unbound so a later call retries. classifyPackage() gives the native side
 * a small code for three specific packages, statusFromCode() maps the native return code back to
 * PrepareStatus, and getResult() and getStatusMessage() read the latest state without locking.
 */
package com.multi.appspace.runtime.client.crash;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.multi.appspace.runtime.client.NativeEngine;
import com.multi.appspace.runtime.helper.utils.LogHelper;

import java.io.File;

public final class NativeCrashTakeover {
    private static final String TAG = "NativeCrashTakeover";
    public static final String SPOOL_DIR_NAME = "space_native_crash_spool";

    private static final String TEST_GUEST_PACKAGE = "com.multi.appspace.test.guest";
    private static final String NTE_PACKAGE = "com.hottagames.nte";
    private static final String GMS_PACKAGE = "com.google.android.gms";

    /**
     * Classifier codes passed to nativePrepare(); 0 covers every package not matched by
     * classifyPackage().
     */
    private static final int RESULT_NONE = 0;
    private static final int RESULT_TEST_GUEST = 1;
    private static final int RESULT_NTE = 2;
    private static final int RESULT_GMS = 3;

    /**
     * Guards every write of current inside prepare(), making check-then-bind atomic per process.
     */
    private static final Object LOCK = new Object();
    /**
     * Starts with pid -1 and INTERNAL_ERROR, so getResult() before any prepare() reports
     * INTERNAL_ERROR.
     */
    private static volatile CrashState current = CrashState.unprepared();

    public enum PrepareStatus {
        READY,
        INVENTORY_PARTIAL,
        DEGRADED,
        INVALID_ARGUMENT,
        STORAGE_UNAVAILABLE,
        NATIVE_UNAVAILABLE,
        INTERNAL_ERROR,
        PROCESS_ALREADY_BOUND
    }

    /**
     * Only a successful native preparation stores a real pid here; every other state has pid -1,
     * which matches no process, so failures never bind.
     */
    private static final class CrashState {
        final int pid;
        final int userId;
        final String packageName;
        final String processName;
        final int extraA;
        final int extraB;
        final PrepareStatus result;
        final String statusSummary;
        final File slotFile;

        CrashState(int pid, int userId, String packageName, String processName,
                   int extraA, int extraB, PrepareStatus result,
                   String statusSummary, File slotFile) {
            this.pid = pid;
            this.userId = userId;
            this.packageName = packageName;
            this.processName = processName;
            this.extraA = extraA;
            this.extraB = extraB;
            this.result = result;
            this.statusSummary = statusSummary;
            this.slotFile = slotFile;
        }

        static CrashState unprepared() {
            return new CrashState(-1, -1, null, null, -1, -1,
                    PrepareStatus.INTERNAL_ERROR,
                    "phase=inventory_only prepared=0 result=UNPREPARED", null);
        }

        static CrashState withStatus(PrepareStatus status, String summary) {
            return new CrashState(-1, -1, null, null, -1, -1, status, summary, null);
        }

        /**
         * Compares everything except pid and slotFile; TextUtils.equals treats two nulls as equal.
         */
        boolean matchesSession(int userId, String packageName, String processName,
                               int extraA, int extraB) {
            return this.userId == userId
                    && this.extraA == extraA
                    && this.extraB == extraB
                    && TextUtils.equals(this.packageName, packageName)
                    && TextUtils.equals(this.processName, processName);
        }
    }

    private NativeCrashTakeover() {
    }

    /**
     * First match wins; the GMS code needs both the package and a process accepted by
     * isGmsProcess(), e.g. GMS_PACKAGE with any other process yields RESULT_NONE.
     */
    static int classifyPackage(String packageName, String processName) {
        if (TEST_GUEST_PACKAGE.equals(packageName)) {
            return RESULT_TEST_GUEST;
        }
        if (NTE_PACKAGE.equals(packageName)) {
            return RESULT_NTE;
        }
        if (GMS_PACKAGE.equals(packageName) && isGmsProcess(processName)) {
            return RESULT_GMS;
        }
        return RESULT_NONE;
    }

    /**
     * Exact string matches only; null or any other process name returns false.
     */
    static boolean isGmsProcess(String processName) {
        return GMS_PACKAGE.equals(processName)
                || "com.google.android.gms:ui".equals(processName)
                || "com.google.android.gms:persistent".equals(processName)
                || "com.google.android.gms.unstable".equals(processName);
    }

    /**
     * Only 1, 2 and 3 map to success-like values; 0, any other negative code and any positive code
     * above 3 become INTERNAL_ERROR, and prepare() still binds a positive one such as 4.
     */
    private static PrepareStatus statusFromCode(int code) {
        switch (code) {
            case 1:
                return PrepareStatus.READY;
            case 2:
                return PrepareStatus.INVENTORY_PARTIAL;
            case 3:
                return PrepareStatus.DEGRADED;
            case -1:
                return PrepareStatus.INVALID_ARGUMENT;
            case -2:
                return PrepareStatus.STORAGE_UNAVAILABLE;
            default:
                return PrepareStatus.INTERNAL_ERROR;
        }
    }

    public static PrepareStatus prepare(Context context,
                                        int userId,
                                        String packageName,
                                        String processName,
                                        int extraA,
                                        int extraB) {
        // This path records INVALID_ARGUMENT under the lock, but leaves a bound state in place.
        if (context == null || TextUtils.isEmpty(packageName) || TextUtils.isEmpty(processName)) {
            synchronized (LOCK) {
                // A state bound to this pid is kept, e.g. a bad call after a successful prepare()
                // returns INVALID_ARGUMENT while getResult() still reports the bound result.
                if (current.pid != android.os.Process.myPid()) {
                    current = CrashState.withStatus(
                            PrepareStatus.INVALID_ARGUMENT,
                            "phase=inventory_only prepared=0 result=INVALID_ARGUMENT");
                }
            }
            return PrepareStatus.INVALID_ARGUMENT;
        }
        synchronized (LOCK) {
            final int pid = android.os.Process.myPid();
            CrashState existing = current;
            // Same pid means an earlier call already succeeded in this process.
            if (existing.pid == pid) {
                if (existing.matchesSession(userId, packageName, processName, extraA, extraB)) {
                    // Repeating the same session is idempotent and returns the stored result
                    // without calling native code again.
                    return existing.result;
                }
                // A different session is refused without changing the bound state.
                return PrepareStatus.PROCESS_ALREADY_BOUND;
            }
            final Context safeContext = context.getApplicationContext() != null
                    ? context.getApplicationContext()
                    : context;
            final File spoolDir = new File(safeContext.getFilesDir(), SPOOL_DIR_NAME);
            // mkdirs() also returns false when a plain file occupies the path, so that case ends
            // here too.
            if (!spoolDir.isDirectory() && !spoolDir.mkdirs()) {
                current = CrashState.withStatus(
                        PrepareStatus.STORAGE_UNAVAILABLE,
                        "phase=inventory_only prepared=0 result=HOST_SPOOL_DIRECTORY_UNAVAILABLE");
                return current.result;
            }
            // Catches the case where mkdirs() reported success yet no directory is present.
            if (!spoolDir.isDirectory()) {
                current = CrashState.withStatus(
                        PrepareStatus.STORAGE_UNAVAILABLE,
                        "phase=inventory_only prepared=0 result=HOST_SPOOL_DIRECTORY_INVALID");
                return current.result;
            }
            if (!NativeEngine.isLibraryLoaded()) {
                current = CrashState.withStatus(
                        PrepareStatus.NATIVE_UNAVAILABLE,
                        "phase=inventory_only prepared=0 result=NATIVE_LIBRARY_UNAVAILABLE");
                return current.result;
            }
            // The pid and elapsedRealtimeNanos() make each attempt's slot name distinct; Java only
            // builds the path and leaves the file to native code.
            final File slotFile = new File(
                    spoolDir,
                    "slot-" + pid + "-" + SystemClock.elapsedRealtimeNanos() + ".bin");
            final int classifier = classifyPackage(packageName, processName);
            final int code;
            final String summary;
            // Both native calls share one try, so a failure in either, including an unlinked
            // native method, records NATIVE_UNAVAILABLE.
            try {
                code = nativePrepare(
                        slotFile.getAbsolutePath(),
                        packageName,
                        processName,
                        safeContext.getPackageName(),
                        userId,
                        extraA,
                        extraB,
                        classifier);
                summary = nativeGetStatusSummary();
            } catch (Throwable throwable) {
                LogHelper.error(TAG,
                        "native preparation failed package=%s process=%s error=%s",
                        packageName,
                        processName,
                        throwable.getClass().getName());
                current = CrashState.withStatus(
                        PrepareStatus.NATIVE_UNAVAILABLE,
                        "phase=inventory_only prepared=0 result=NATIVE_CALL_FAILED");
                return current.result;
            }
            final PrepareStatus result = statusFromCode(code);
            // An empty native summary is replaced by a fixed text, so getStatusMessage() does not
            // return an empty value after preparation.
            final String safeSummary = TextUtils.isEmpty(summary)
                    ? "phase=inventory_only prepared=0 result=STATUS_UNAVAILABLE"
                    : summary;
            // Zero or negative codes store an unbound state, e.g. -2 stores STORAGE_UNAVAILABLE
            // with pid -1, so the next call tries again.
            if (code <= 0) {
                current = CrashState.withStatus(result, safeSummary);
                return current.result;
            }
            // Positive codes bind the session to this pid, including INVENTORY_PARTIAL and
            // DEGRADED, and keep the slot file path.
            current = new CrashState(pid, userId, packageName, processName,
                    extraA, extraB, result, safeSummary, slotFile);
            LogHelper.info(TAG,
                    "prepared package=%s process=%s result=%s status=%s",
                    packageName,
                    processName,
                    result,
                    safeSummary);
            return result;
        }
    }

    /**
     * Reads the volatile state without locking, so it reflects the most recently completed write.
     */
    public static PrepareStatus getResult() {
        return current.result;
    }

    public static String getStatusMessage() {
        return current.statusSummary;
    }

    /**
     * arg1 and arg2 receive extraA and extraB, and classifier comes from classifyPackage().
     */
    private static native int nativePrepare(String slotFilePath,
                                            String packageName,
                                            String processName,
                                            String hostPackageName,
                                            int userId,
                                            int arg1,
                                            int arg2,
                                            int classifier);

    private static native String nativeGetStatusSummary();
}
