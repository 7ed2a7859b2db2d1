/*
 * Reports whether the app holds the usage-stats app op. A SharedPreferences flag recording the
 * first time a grant was seen lets a revoked grant be told apart from one never given.
 * queryUsageAccess reads that flag, checks the op for the app's own uid and package, and maps the
 * outcome through resolveState. It writes the flag only on the first observed grant.
 */
package com.multi.appspace.app.product;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;

/** Probes usage-access state and remembers whether it was ever granted. */
final class UsageAccessChecker {
    private static final String PREFS_NAME = "diagnostics_v2_usage_access";
    private static final String KEY_EVER_GRANTED = "ever_granted";
    private UsageAccessChecker() {}

    static UsageAccessResult queryUsageAccess(Context context) {
        // A null context and every failure path report UNAVAILABLE with the fixed code 2; only a
        // completed op check returns the real mode.
        if (context == null) return new UsageAccessResult(UsageAccessState.UNAVAILABLE, 2);
        Context appContext = context.getApplicationContext();
        if (appContext == null) appContext = context;
        SharedPreferences prefs = null;
        boolean everGranted = false;
        // A preference failure leaves prefs null and everGranted false, so a revoked grant then
        // reads as NOT_GRANTED and nothing is saved.
        try {
            prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            everGranted = prefs.getBoolean(KEY_EVER_GRANTED, false);
        } catch (Throwable ignored) {}
        AppOpsManager appOps = (AppOpsManager) appContext.getSystemService(Context.APP_OPS_SERVICE);
        if (appOps == null) return new UsageAccessResult(resolveState(false, false, everGranted), 2);
        try {
            // Falls back to the process uid when ApplicationInfo is null.
            int uid = appContext.getApplicationInfo() != null
                    ? appContext.getApplicationInfo().uid : Process.myUid();
            int code = appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    uid, appContext.getPackageName());
            // Any mode other than MODE_ALLOWED, MODE_DEFAULT included, counts as not granted.
            boolean granted = code == AppOpsManager.MODE_ALLOWED;
            UsageAccessState state = resolveState(true, granted, everGranted);
            // Saved asynchronously via apply on the first grant seen; state was already computed
            // from the old flag, and it is GRANTED either way.
            if (granted && !everGranted && prefs != null) prefs.edit().putBoolean(KEY_EVER_GRANTED, true).apply();
            return new UsageAccessResult(state, code);
        } catch (Throwable ignored) {
            return new UsageAccessResult(resolveState(false, false, everGranted), 2);
        }
    }

    /**
     * Unavailable wins over granted, and granted wins over history: (true, false, true) gives
     * REVOKED, while (true, false, false) gives NOT_GRANTED.
     */
    static UsageAccessState resolveState(boolean available, boolean granted, boolean everGranted) {
        if (!available) return UsageAccessState.UNAVAILABLE;
        if (granted) return UsageAccessState.GRANTED;
        return everGranted ? UsageAccessState.REVOKED : UsageAccessState.NOT_GRANTED;
    }

    enum UsageAccessState {
        GRANTED, NOT_GRANTED, REVOKED, UNAVAILABLE;
        String describe() { return name(); }
    }

    /**
     * Pairs the derived state with the raw app-op mode, or with 2 when the op could not be
     * checked.
     */
    static final class UsageAccessResult {
        final UsageAccessState state;
        final int code;
        UsageAccessResult(UsageAccessState state, int code) {
            this.state = state; this.code = code;
        }
    }
}
