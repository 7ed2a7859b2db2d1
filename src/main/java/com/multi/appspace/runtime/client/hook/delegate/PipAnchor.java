/*
 * Puts a target activity into picture-in-picture mode after a delay, but only while a debug system
 * property turns the feature on. scheduleEnterPip checks that switch and the target package. It
 * records the activity's identity hash so each instance is scheduled once, then posts enterPip on
 * the decor view. enterPip reads the switch again, builds parameters from property-driven aspect
 * values and the window's visible bounds, and logs the result. Every decision is written to logcat
 * and also appended to a probe log file.
 */
package com.multi.appspace.runtime.client.hook.delegate;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.graphics.Rect;
import android.util.Log;
import android.util.Rational;
import android.view.View;

import com.multi.appspace.runtime.client.core.SpaceRuntime;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import sysprop.SystemPropertyReader;

final class PipAnchor {
    private static final String TAG = "VAPipAnchor";
    private static final String PROP_AUTO_ENTER_PIP = "debug.hyper.auto_enter_pip";
    private static final String PROP_PIP_DELAY_MS   = "debug.hyper.pip_delay_ms";
    private static final String PROP_PIP_ASPECT_W   = "debug.hyper.pip_aspect_w";
    private static final String PROP_PIP_ASPECT_H   = "debug.hyper.pip_aspect_h";
    /**
     * Identity hashes of activities already scheduled, wrapped as synchronized so concurrent
     * callers see one set; a successful add is what lets scheduling proceed.
     */
    private static final Set<Integer> scheduledActivities = Collections.synchronizedSet(new HashSet<Integer>());

    private PipAnchor() {}

    private static boolean isAutoEnterEnabled() {
        // Only the exact string "1" enables the feature; an unset property reads as "0".
        return "1".equals(SystemPropertyReader.get(PROP_AUTO_ENTER_PIP, "0"));
    }

    static void scheduleEnterPip(final Activity activity) {
        if (!isAutoEnterEnabled()) return;
        if (!isTargetActivity(activity)) {
            writeLog(activity, "skip non-target activity=" + activity.getClass().getName() + " package=" + activity.getPackageName());
            return;
        }
        int activityId = System.identityHashCode(activity);
        // add returns false when the hash is already present, so a second call for the same
        // instance stops here.
        if (!scheduledActivities.add(Integer.valueOf(activityId))) {
            writeLog(activity, "skip already scheduled activity=" + activity.getClass().getName());
            return;
        }
        writeLog(activity, "schedule enter pip activity=" + activity.getClass().getName() +
                " package=" + activity.getPackageName() +
                " delayMs=" + getDelayMs() +
                " aspect=" + getAspectWidth() + ":" + getAspectHeight());
        // The decor view supplies the handler for the delayed post; with no window nothing is
        // posted, though the hash has already been recorded.
        View decorView = activity.getWindow() == null ? null : activity.getWindow().getDecorView();
        if (decorView == null) {
            writeLog(activity, "schedule failed decorView null");
            return;
        }
        // View.postDelayed runs the runnable on the view's UI thread once the delay (1500 ms by
        // default) has passed.
        decorView.postDelayed(new Runnable() {
            @Override
            public void run() {
                enterPip(activity);
            }
        }, getDelayMs());
    }

    private static boolean isTargetActivity(Activity activity) {
        return activity != null && TargetConfig.isTargetPackage(activity.getPackageName());
    }

    private static void enterPip(Activity activity) {
        try {
            // The property is read again because it may have been switched off during the delay.
            if (!isAutoEnterEnabled()) {
                writeLog(activity, "enter skipped property disabled");
                return;
            }
            Rect sourceRectHint = new Rect();
            View decorView = activity.getWindow() == null ? null : activity.getWindow().getDecorView();
            if (decorView != null) {
                // Fills the rect with the view's on-screen bounds; if the view is not visible the
                // rect stays empty and the hint is skipped below.
                decorView.getGlobalVisibleRect(sourceRectHint);
            }
            int ratioWidth = getAspectWidth();
            int ratioHeight = getAspectHeight();
            PictureInPictureParams.Builder params = new PictureInPictureParams.Builder()
                    .setAspectRatio(new Rational(ratioWidth, ratioHeight));
            if (!sourceRectHint.isEmpty()) {
                params.setSourceRectHint(sourceRectHint);
            }
            boolean result = activity.enterPictureInPictureMode(params.build());
            writeLog(activity, "enter result=" + result +
                    " activity=" + activity.getClass().getName() +
                    " package=" + activity.getPackageName() +
                    " aspect=" + ratioWidth + ":" + ratioHeight +
                    " sourceRect=" + sourceRectHint +
                    " inPip=" + activity.isInPictureInPictureMode());
        } catch (Throwable t) {
            // Any failure, such as the platform rejecting the aspect ratio, is logged rather than
            // thrown out of the posted runnable.
            writeLog(activity, "enter failed " + t.getClass().getSimpleName() + ":" + t.getMessage());
            Log.e(TAG, "enter failed", t);
        }
    }

    private static int getAspectWidth() {
        // A property of "0" or a negative number yields 1, and an unparsable value falls back to
        // 3.
        return Math.max(1, readIntProperty(PROP_PIP_ASPECT_W, 3));
    }

    private static int getAspectHeight() {
        return Math.max(1, readIntProperty(PROP_PIP_ASPECT_H, 4));
    }

    private static int readIntProperty(String key, int defaultValue) {
        try {
            // A missing key returns the default as text; a value like "abc" throws
            // NumberFormatException and also yields the default.
            return Integer.parseInt(SystemPropertyReader.get(key, String.valueOf(defaultValue)));
        } catch (Throwable ignored) {
            return defaultValue;
        }
    }

    private static long getDelayMs() {
        // Negative delays are clamped to 0, meaning post as soon as possible.
        return Math.max(0, readIntProperty(PROP_PIP_DELAY_MS, 1500));
    }

    private static void writeLog(Activity activity, String line) {
        Log.i(TAG, line);
        // File logging is best effort: with no log file only logcat gets the line, and write
        // errors are ignored.
        File logFile = getProbeLogFile(activity);
        if (logFile == null) return;
        try {
            FileWriter writer = new FileWriter(logFile, true);
            try {
                // Each line is prefixed with the current epoch time in milliseconds.
                writer.write(System.currentTimeMillis() + " " + line + "\n");
            } finally {
                writer.close();
            }
        } catch (IOException ignored) {
        }
    }

    private static File getProbeLogFile(Activity activity) {
        try {
            // The runtime context's external files directory comes first, then the activity's
            // external directory, then its internal files directory.
            File dir = SpaceRuntime.get().getContext().getExternalFilesDir(null);
            if (dir == null) dir = activity.getExternalFilesDir(null);
            if (dir == null) dir = activity.getFilesDir();
            File probeDir = new File(dir, "va202410_pip_anchor");
            // A directory that cannot be created disables file logging.
            if (!probeDir.exists() && !probeDir.mkdirs()) return null;
            return new File(probeDir, "probe.log");
        } catch (Throwable t) {
            return null;
        }
    }
}
