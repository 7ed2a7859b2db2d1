package com.multi.appspace.runtime.client.hook.gms;

import android.content.Intent;
import android.content.pm.ActivityInfo;

/**
 * What the runtime knows of Google's services in the space: the packages of the GMS set (GmsCore,
 * the services framework and the store) that the internal provisioner installs.
 */
public final class GmsCompat {
    private static final String GMS_PACKAGE = "com.google.android.gms";
    private static final String GSF_PACKAGE = "com.google.android.gsf";
    private static final String VENDING_PACKAGE = "com.android.vending";

    private GmsCompat() {
    }

    /** True for a package of the GMS set; such packages see every account. */
    public static boolean isGmsPackage(String packageName) {
        return GMS_PACKAGE.equals(packageName) || GSF_PACKAGE.equals(packageName)
                || VENDING_PACKAGE.equals(packageName);
    }

    // Pending intents (StubPendingActivity).

    /**
     * True for an activity of the GMS set that is not exported, started for another package: as
     * on Android, only its own package may start it.
     */
    public static boolean isActivityBlocked(Intent intent, ActivityInfo info, String callingPackage) {
        return isGmsPackage(info.packageName) && !info.exported
                && !info.packageName.equals(callingPackage);
    }

    // --- provider hooks: the mode and what the providers answer ---
    private static final String LOG_TAG = "GmsCompat";
    private static final String SANDBOXED_MODE = "sandboxed";
    /** The providers of Google's services that the runtime answers itself in sandboxed mode. */
    private static final java.util.Set<String> SANDBOXED_AUTHORITIES = java.util.Set.of(
            "com.google.android.gsf.gservices", "com.google.settings",
            "com.google.android.gms.phenotype", "com.google.android.gms.chimera");
    /** The microG vending settings that are turned on for guests. */
    private static final java.util.Set<String> VENDING_SYNC_KEYS = java.util.Set.of("vending_licensing",
            "vending_licensing_purchase_free_apps", "vending_split_install", "vending_billing",
            "vending_asset_delivery", "vending_device_sync", "vending_apps_install");

    /**
     * How guests get Google's services: the build's route once GmsCore is installed in the space,
     * else "sandboxed", in which the runtime answers their providers itself.
     */
    public static String getInternalMode() {
        return com.multi.appspace.runtime.client.core.SpaceRuntime.get().isInstalled(GMS_PACKAGE)
                ? profile.BuildFlavor.getPlayServicesRoute() : SANDBOXED_MODE;
    }

    public static boolean isSandboxedMode() {
        return SANDBOXED_MODE.equals(getInternalMode());
    }

    public static boolean isMicrogMode() {
        return "internal_microg".equals(getInternalMode());
    }

    /** True for a provider of Google's services that the runtime answers, in sandboxed mode. */
    public static boolean isSandboxedProvider(String authority) {
        return SANDBOXED_AUTHORITIES.contains(authority) && isSandboxedMode();
    }

    public static boolean isLogEnabled() {
        return android.util.Log.isLoggable(LOG_TAG, android.util.Log.DEBUG);
    }

    public static boolean isVendingSyncKey(String key) {
        return VENDING_SYNC_KEYS.contains(key);
    }

    public static void logMicrogVendingSettings(String uri, String[] keys, Object[] values) {
        com.multi.appspace.runtime.helper.utils.SpaceLog.log(LOG_TAG,
                "microg vending settings uri=%s keys=%s values=%s mode=%s", uri,
                java.util.Arrays.toString(keys), java.util.Arrays.toString(values), getInternalMode());
    }
}
