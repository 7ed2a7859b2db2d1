/*
 * Writes capped lifecycle trace lines to the Android log, each tagged with a per-process probe id.
 * Probing is switched off for every component, so these methods do nothing: createProbeId returns
 * null, and logLifecycleEvent returns before it logs. When probing is on, createProbeId makes an
 * id that callers pass back to logLifecycleEvent. Two shared atomic counters number the ids and
 * the log lines across threads.
 */
package com.multi.appspace.runtime.client.diagnostics;

import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

public final class ActivityLifecycleProbe {
    public static final boolean ENABLED = false;
    public static final String PROBE_ID_EXTRA = "_appspace_activity_lifecycle_probe_id_";
    private static final String TAG = "VAActivityLifecycle";
    /**
     * One cap shared by all threads and components; once it is passed, one PROBE_LIMIT warning is
     * written and later lines are dropped.
     */
    private static final int MAX_LOG_COUNT = 4096;
    private static final AtomicInteger LOG_COUNT = new AtomicInteger();
    private static final AtomicInteger PROBE_SEQUENCE = new AtomicInteger();

    private ActivityLifecycleProbe() {}

    // The intent is returned unchanged; no probe id is attached.
    public static Intent attachProbeId(Intent intent, String probeId) {
        return intent;
    }

    public static void logBinderEvent(String event, IBinder token, String extra) {}

    // Probing is disabled for every component.
    public static boolean isProbeEnabled(ComponentName component) {
        return false;
    }

    public static String createProbeId(ComponentName component) {
        if (!isProbeEnabled(component)) return null;
        // The id joins the pid, boot-relative nanoseconds and a sequence that starts at 1, e.g.
        // 1234-987654321-1; the sequence keeps two ids distinct even when both calls read the same
        // clock value.
        return Process.myPid() + "-" + SystemClock.elapsedRealtimeNanos()
                + "-" + PROBE_SEQUENCE.incrementAndGet();
    }

    public static void logLifecycleEvent(String event, String probeId, ComponentName component,
                                         IBinder token, String extra) {
        if (!isProbeEnabled(component)) return;
        try {
            int sequence = LOG_COUNT.incrementAndGet();
            if (sequence > MAX_LOG_COUNT) {
                // Only the first call past the cap, sequence 4097, writes the limit notice; later
                // calls return without logging.
                if (sequence == MAX_LOG_COUNT + 1) {
                    Log.w(TAG, "PROBE_LIMIT pid=" + Process.myPid());
                }
                return;
            }
            Log.w(TAG, "event=" + event
                    + " id=" + probeId
                    + " wall=" + System.currentTimeMillis()
                    + " monoNs=" + SystemClock.elapsedRealtimeNanos()
                    + " pid=" + Process.myPid()
                    + " tid=" + Process.myTid()
                    + " seq=" + sequence
                    + " component=" + component.flattenToShortString()
                    + " localToken=" + Integer.toHexString(System.identityHashCode(token))
                    + " " + extra);
        } catch (Throwable ignored) {
        }
    }
}
