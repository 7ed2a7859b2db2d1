package com.multi.appspace.app.product;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.multi.appspace.runtime.client.crash.CrashStore;
import com.multi.appspace.runtime.os.RuntimePaths;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Drains the Java crash spools that CrashStore writes (the runtime server's, and each guest's
 * under every space user): each report goes to Crashlytics as a non-fatal, is archived through
 * StartupDiagnostics and its spool file is deleted.
 */
final class CrashReportDrain {
    private static final String LOG_TAG = "VaJavaCrashDrain";
    private static final AtomicBoolean RUNNING = new AtomicBoolean();

    private CrashReportDrain() {}

    /**
     * Runs one drain on the shared AsyncTask pool. A trigger that comes while a drain runs is
     * dropped; its files stay for the next trigger.
     */
    static void drainForTrigger(Context context, FirebaseCrashlytics crashlytics, String trigger) {
        if (context == null || crashlytics == null) return;
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            if (!RUNNING.compareAndSet(false, true)) return;
            try {
                drain(appContext, crashlytics, trigger);
            } finally {
                RUNNING.set(false);
            }
        });
    }

    private static void drain(Context context, FirebaseCrashlytics crashlytics, String trigger) {
        List<File> files = new ArrayList<>();
        collectPending(files, new File(context.getFilesDir(), CrashStore.SERVER_SPOOL_DIR));
        collectPending(files, new File(context.getNoBackupFilesDir(), CrashStore.SERVER_FALLBACK_SPOOL_DIR));
        File[] users = RuntimePaths.getUsersRoot().listFiles(File::isDirectory);
        for (File user : users != null ? users : new File[0]) {
            File[] packages = user.listFiles(File::isDirectory);
            for (File packageDir : packages != null ? packages : new File[0]) {
                collectPending(files, new File(new File(packageDir, "files"), CrashStore.GUEST_SPOOL_DIR));
                collectPending(files, new File(new File(packageDir, "cache"), CrashStore.GUEST_FALLBACK_SPOOL_DIR));
            }
        }
        if (files.isEmpty()) return;
        int uploaded = 0;
        int invalid = 0;
        for (File file : files) {
            try {
                JSONObject report = new JSONObject(
                        new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                if (!CrashStore.MAGIC.equals(report.optString("magic"))) {
                    invalid++;
                } else {
                    crashlytics.recordException(RecoveredCrashException.fromReport(report));
                    StartupDiagnostics.archiveRecoveredCrash(context, report, file);
                    uploaded++;
                    Log.i(LOG_TAG, "uploaded crash id=" + report.optString("crashId")
                            + " source=" + report.optString("sourceProcessType")
                            + " package=" + report.optString("guestPackage"));
                }
            } catch (Throwable error) {
                Log.w(LOG_TAG, "unreadable crash report file=" + file, error);
                invalid++;
            }
            // A report is sent once: an unreadable one would fail the same way on every drain.
            if (!file.delete()) Log.w(LOG_TAG, "unable to delete crash report file=" + file);
        }
        String summary = "uploaded=" + uploaded + " invalid=" + invalid;
        StartupDiagnostics.persistCrashDrain(context, "java_crash:" + trigger, summary);
        Log.i(LOG_TAG, "crash drain trigger=" + trigger + " " + summary);
    }

    private static void collectPending(List<File> files, File dir) {
        File[] listed = dir.listFiles((parent, name) -> name.endsWith(".pending"));
        if (listed != null) {
            for (File file : listed) files.add(file);
        }
    }

    /** The reported crash rebuilt with its class, message, frames and causes. */
    private static final class RecoveredCrashException extends RuntimeException {
        RecoveredCrashException(String message, Throwable cause) {
            super(message, cause);
        }

        static RecoveredCrashException fromReport(JSONObject report) {
            JSONArray causes = report.optJSONArray("causes");
            Throwable cause = null;
            // The last cause is the innermost, so the chain is built from the end.
            for (int index = causes != null ? causes.length() - 1 : -1; index >= 0; index--) {
                JSONObject item = causes.optJSONObject(index);
                if (item != null) cause = withFrames(new RecoveredCrashException(describe(item), cause), item);
            }
            return withFrames(new RecoveredCrashException(describe(report)
                    + " source=" + report.optString("sourceProcessType")
                    + " package=" + report.optString("guestPackage")
                    + " process=" + report.optString("guestProcess")
                    + " thread=" + report.optString("threadName")
                    + " id=" + report.optString("crashId"), cause), report);
        }

        private static String describe(JSONObject item) {
            return item.optString("exceptionClassName") + ": " + item.optString("exceptionMessage");
        }

        private static RecoveredCrashException withFrames(RecoveredCrashException error, JSONObject item) {
            JSONArray frames = item.optJSONArray("stackFrames");
            StackTraceElement[] trace = new StackTraceElement[frames != null ? frames.length() : 0];
            for (int index = 0; index < trace.length; index++) {
                JSONObject frame = frames.optJSONObject(index);
                trace[index] = new StackTraceElement(frame.optString("className"),
                        frame.optString("methodName"), frame.optString("fileName", null),
                        frame.optInt("lineNumber", -1));
            }
            error.setStackTrace(trace);
            return error;
        }
    }
}
