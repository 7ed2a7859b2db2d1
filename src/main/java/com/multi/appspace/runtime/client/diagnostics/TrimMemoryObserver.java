/*
 * Registers one ComponentCallbacks2 per process and forwards each trim level, or UNSET_LEVEL for
 * onLowMemory, to ProcessMemoryDiagnostics together with wall-clock and elapsed-realtime
 * timestamps. The tag field is shared state that every register call overwrites, even after
 * registration, and each callback reads it at dispatch time, so events carry the most recently
 * supplied tag.
 */
package com.multi.appspace.runtime.client.diagnostics;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.os.SystemClock;

import com.multi.appspace.runtime.client.ipc.ProcessMemoryDiagnostics;

/**
 * Forwards {@link ComponentCallbacks2} memory-pressure callbacks to
 * {@link ProcessMemoryDiagnostics}.
 */
public final class TrimMemoryObserver {

    /**
     * Reported in place of a trim level when onLowMemory fires.
     */
    public static final int UNSET_LEVEL = -1;

    private static final Object lock = new Object();
    private static volatile boolean registered;
    private static volatile String tag = "";

    private TrimMemoryObserver() {
    }

    /**
     * Registers once per process. Caller supplies the diagnostic tag.
     */
    public static void register(Context context, String diagnosticTag) {
        // Updated before any early return, so a null context or an already registered observer
        // still changes the tag used by later callbacks.
        tag = nullToEmpty(diagnosticTag);
        // The lock-free check on the volatile flag skips locking once registered; the check is
        // repeated under the lock.
        if (context == null || registered) {
            return;
        }
        synchronized (lock) {
            if (registered) {
                return;
            }
            // Falls back to the given context when it has no application context.
            Context app = context.getApplicationContext() != null
                    ? context.getApplicationContext()
                    : context;
            try {
                app.registerComponentCallbacks(new ComponentCallbacks2() {
                    @Override
                    public void onTrimMemory(int level) {
                        dispatchTrimLevel(level);
                    }

                    @Override
                    public void onLowMemory() {
                        dispatchTrimLevel(UNSET_LEVEL);
                    }

                    @Override
                    public void onConfigurationChanged(Configuration newConfig) {
                        // no-op
                    }
                });
                // Set only after registration succeeds; an exception is swallowed and leaves the
                // flag false, so a later call tries again.
                registered = true;
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Reads the tag at callback time, not at registration time.
     */
    private static void dispatchTrimLevel(int level) {
        ProcessMemoryDiagnostics.getInstance().noteTrimMemory(
                tag,
                level,
                System.currentTimeMillis(),
                SystemClock.elapsedRealtime());
    }

    private static String nullToEmpty(String value) {
        return value != null ? value : "";
    }
}
