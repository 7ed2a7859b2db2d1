package com.multi.appspace.runtime.client.diagnostics;

import android.app.Activity;
import android.content.Context;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Diagnostic probe that reads the advertising-id info through reflection and
 * logs {@code SDK_BEGIN}, {@code SDK_END} and {@code SDK_ERROR} events with
 * their {@link SystemClock#elapsedRealtimeNanos()} offset relative to a
 * resume timestamp.
 *
 * <p>All failures are swallowed; the probe is diagnostic only.
 */
public final class ResumeProbe {

    /**
     * Log.w is used for every event, so the timing lines appear at warning level and above.
     */
    private static final String TAG = "VAGmsResumeProbe";

    private static final String PROBE_PACKAGE = "com.hottagames.nte";

    /** Single-shot guard, released when a probe finishes. */
    private static final AtomicBoolean probing = new AtomicBoolean(false);

    private static int probeCount;

    private static String lastArm = "";

    private ResumeProbe() {}

    /** Currently a no-op. */
    public static void onActivityResumed(Activity activity) {
    }

    /**
     * Reads the advertising-id info via reflection through the given class
     * loader and logs the timing events around the call.
     */
    private static void probeAdvertisingId(String arm, long resumeNs,
                                            ClassLoader cl, Context ctx) {
        // SDK_BEGIN is logged before the class is loaded, so the time spent loading and
        // initializing the class falls between BEGIN and END.
        try {
            logEvent("SDK_BEGIN", arm, resumeNs, "");
            // initialize=true runs the class's static initializers, and the class is resolved
            // through the given loader rather than this class's own loader.
            Class<?> adManager = Class.forName(
                    "com.google.android.gms.ads.identifier.a", true, cl);
            Method getInfo = adManager.getMethod("getAdvertisingIdInfo",
                    Context.class);
            // Invoked with a null receiver, so getAdvertisingIdInfo must be static; the context is
            // its only argument.
            Object idInfo = getInfo.invoke(null, ctx);
            String id = (String) idInfo.getClass()
                    .getMethod("getId").invoke(idInfo);
            Object limitAd = idInfo.getClass()
                    .getMethod("isLimitAdTrackingEnabled").invoke(idInfo);
            // Do not log the id itself; only its validity and the zero-id flag.
            boolean valid = id != null && id.matches(
                    "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-"
                    + "[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
            boolean zero = "00000000-0000-0000-0000-000000000000".equals(id);
            logEvent("SDK_END", arm, resumeNs,
                    "valid=" + valid + " zero=" + zero
                    + " limited=" + limitAd);
        } catch (Throwable t) {
            // Reflection wraps the callee's exception in InvocationTargetException; unwrapping
            // logs the real failure type. Only the class name is logged, never the message.
            Throwable cause = t;
            if (t instanceof InvocationTargetException && t.getCause() != null) {
                cause = t.getCause();
            }
            logEvent("SDK_ERROR", arm, resumeNs,
                    "type=" + cause.getClass().getName());
        } finally {
            // Release the single-shot guard.
            probing.set(false);
        }
    }

    private static void logEvent(String op, String arm, long resumeNs,
            String extras) {
        try {
            long now = SystemClock.elapsedRealtimeNanos();
            long delta = SystemClock.elapsedRealtimeNanos() - resumeNs;
            // extras is appended as given, so an empty string leaves a trailing space.
            Log.w(TAG, "event=" + op
                    + " arm=" + arm
                    + " pid=" + Process.myPid()
                    + " tid=" + Process.myTid()
                    + " wall=" + System.currentTimeMillis()
                    + " monoNs=" + now
                    + " sinceResumeNs=" + delta
                    + " " + extras);
        } catch (Throwable ignored) {
            // diag-only
        }
    }

}
