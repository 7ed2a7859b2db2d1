/*
 * Turns launch outcomes of a guest app into LaunchCrashEvent records, logs each one, persists it
 * through StartupDiagnostics and forwards it to an optional backend. The three report methods
 * differ only in the stage and failure flag they pass to dispatch. The backend lives in a static
 * volatile field set by setBackend; when it is null, events are only logged and persisted.
 */
package com.multi.appspace.app.product;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 启动追踪器
 *
 * 记录分身 APP 的启动事件，并在安装了 LaunchCrashBackend 时推送给它。
 */
public final class LaunchTracker {
    private static final String LOG_TAG = "GuestLaunchCrash";

    /**
     * Volatile, so a backend set on one thread is visible to dispatch on other threads; null means
     * none is installed.
     */
    private static volatile LaunchCrashBackend backend;

    private LaunchTracker() {}

    public static final class LaunchCrashEvent {
        public final String packageName;
        public final int userId;
        public final boolean isFailure;
        public final String stage;
        public final String errorClass;
        public final String message;
        public final String stackTrace;
        public final long timestampMs;
        public final long uptimeMs;

        /**
         * Captures wall-clock time and uptime at construction, so the event time is when the
         * report call ran. A null error leaves errorClass, message and stackTrace empty; otherwise
         * the message is capped at 8,192 characters and the trace at 65,536.
         */
        LaunchCrashEvent(String packageName, int userId, boolean isFailure, String stage, Throwable error) {
            this.packageName = packageName;
            this.userId = userId;
            this.isFailure = isFailure;
            this.stage = sanitize(stage);
            this.errorClass = error == null ? "" : sanitize(error.getClass().getName());
            this.message = error == null ? "" : truncate(error.getMessage(), 8 * 1024);
            this.stackTrace = error == null ? "" : stackTraceOf(error);
            this.timestampMs = System.currentTimeMillis();
            this.uptimeMs = SystemClock.uptimeMillis();
        }

        private static String truncate(String value, int maxLength) {
            if (value == null) {
                return "";
            }
            return value.length() > maxLength ? value.substring(0, maxLength) : value;
        }

        /**
         * Replaces newline, carriage return and tab with spaces and caps the result at 256
         * characters, keeping stage and class names on one log line.
         */
        private static String sanitize(String value) {
            if (value == null) {
                return "";
            }
            String result = value.replace('\n', ' ').replace('\r', ' ').replace('\t', ' ');
            return result.length() > 256 ? result.substring(0, 256) : result;
        }

        /**
         * Captures printStackTrace output; if that throws, it falls back to the exception's class
         * name.
         */
        private static String stackTraceOf(Throwable error) {
            try {
                StringWriter out = new StringWriter();
                error.printStackTrace(new PrintWriter(out));
                return truncate(out.toString(), 64 * 1024);
            } catch (Throwable ignored) {
                return error.getClass().getName();
            }
        }

        /**
         * The message is sanitized again here so the summary stays on one line, even though the
         * stored message keeps its line breaks and is capped at 8,192 characters.
         */
        public String describe() {
            return "package=" + packageName
                    + " user=" + userId
                    + " failure=" + isFailure
                    + " stage=" + stage
                    + " error=" + errorClass
                    + (TextUtils.isEmpty(message) ? "" : " message=" + sanitize(message))
                    + " timestampMs=" + timestampMs
                    + " uptimeMs=" + uptimeMs;
        }
    }

    public interface LaunchCrashBackend {
        void handle(Context context, LaunchCrashEvent event);
    }

    public static void setBackend(LaunchCrashBackend newBackend) {
        backend = newBackend;
    }

    public static void reportStartAccepted(Context context, String packageName, int userId) {
        dispatch(context, new LaunchCrashEvent(packageName, userId, false, "start_activity_accepted", null));
    }

    public static void reportFailure(Context context, String packageName, int userId, String stage, Throwable error) {
        dispatch(context, new LaunchCrashEvent(packageName, userId, true, stage, error));
    }

    public static void reportUiCallbackOpened(Context context, String packageName, int userId) {
        dispatch(context, new LaunchCrashEvent(packageName, userId, false, "ui_callback_opened", null));
    }

    /**
     * Events without a package are dropped before any logging; failures log at warning level and
     * other events at info.
     */
    private static void dispatch(Context context, LaunchCrashEvent event) {
        if (context == null || event == null || TextUtils.isEmpty(event.packageName)) {
            return;
        }
        Context appContext = context.getApplicationContext() == null
                ? context
                : context.getApplicationContext();
        String summary = event.describe();
        if (event.isFailure) {
            Log.w(LOG_TAG, summary);
        } else {
            Log.i(LOG_TAG, summary);
        }
        StartupDiagnostics.persistLaunchEvent(appContext, event);
        // Reads the field once into a local, so a concurrent setBackend cannot change it between
        // the null check and the call.
        LaunchCrashBackend currentBackend = backend;
        if (currentBackend == null) {
            Log.i(LOG_TAG, "no crash drain backend installed for " + summary);
            return;
        }
        // Backend exceptions are logged and not propagated, so a failing backend does not reach
        // the code that reported the launch.
        try {
            currentBackend.handle(appContext, event);
        } catch (Throwable t) {
            Log.e(LOG_TAG, "launch crash backend failed for " + summary, t);
        }
    }
}
