/*
 * Builds a read-only snapshot of one app's state on the host and in the parallel space, and turns
 * it into UI strings. load first asks the host PackageManager for version, label and icon. It then
 * asks SpaceRuntime whether the package is installed in the space, for the guest version, for a
 * fallback icon and whether the app is running. From those facts it picks one Status by a fixed
 * priority. actionLabel, statusLabel and versionSummary read only the stored fields and status, so
 * they can be called any number of times without re-querying either side.
 */
package com.multi.appspace.app.product;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.multi.appspace.R;
import com.multi.appspace.runtime.client.core.SpaceRuntime;
import com.multi.appspace.runtime.remote.InstalledPackage;

/**
 * Reads the current host / guest (V-Appspace parallel space) state for one app.
 */
public final class AppStatus {

    /** Status of the app, decides the wording of the action and status labels. */
    public enum Status {
        /**
         * Neither found on the host nor loaded into the parallel space; load reaches this only
         * when every other check fails.
         */
        HOST_MISSING,
        HOST_PRESENT,   // Present on the host but not loaded into the parallel space.
        VA_INSTALLED,   // Loaded into the parallel space.
        VA_STALE,       // The host copy is newer than the one in the parallel space.
        RUNNING,        // Already launched in the parallel space.
    }

    public final String packageName;
    public final boolean isPreinstalled;
    public final boolean hostPresent;
    public final boolean vaInstalled;
    public final boolean running;
    public final String hostVersionName;
    /**
     * 0 when the host package is absent or its PackageInfo was null; the stale check and
     * versionOrDefault both treat 0 as "no code".
     */
    public final long hostVersionCode;
    public final String vaVersionName;
    /**
     * Stays 0 unless the runtime returned a PackageInfo for the guest copy.
     */
    public final long vaVersionCode;
    public final String appLabel;
    /**
     * The host icon is preferred; the guest icon is tried only when the host gave none, and the
     * field may still be null.
     */
    public final Drawable icon;
    public final Status status;

    private AppStatus(String packageName, boolean isPreinstalled, boolean hostPresent,
                      boolean vaInstalled, boolean running, String hostVersionName,
                      long hostVersionCode, String vaVersionName, long vaVersionCode,
                      String appLabel, Drawable icon, Status status) {
        this.packageName = packageName;
        this.isPreinstalled = isPreinstalled;
        this.hostPresent = hostPresent;
        this.vaInstalled = vaInstalled;
        this.running = running;
        this.hostVersionName = hostVersionName;
        this.hostVersionCode = hostVersionCode;
        this.vaVersionName = vaVersionName;
        this.vaVersionCode = vaVersionCode;
        this.appLabel = appLabel;
        this.icon = icon;
        this.status = status;
    }

    /**
     * Maps a null PackageInfo to 0 so callers never have to null-check before comparing codes.
     */
    private static long versionCodeOf(PackageInfo info) {
        return info == null ? 0 : info.getLongVersionCode();
    }

    /**
     * Picks the best readable version text: a non-empty name wins, then a positive code, then the
     * "unknown" string. For example, a null name with code 42 gives "42", and an empty name with
     * code 0 gives the unknown string.
     */
    private static String versionOrDefault(Context context, String value, long versionCode) {
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        if (versionCode > 0) {
            return String.valueOf(versionCode);
        }
        return context.getString(R.string.nte_unknown);
    }

    /**
     * Read the current host / guest state for one app.
     *
     * @param packageName target package.
     */
    public static AppStatus load(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean isPreinstalled = GuestPackageNames.isPreinstalled(packageName);
        String caption = GuestPackageNames.getLabel(context, packageName);

        boolean hostPresent = false;
        String hostVersionName = null;
        long hostVersionCode = 0L;
        Drawable icon = null;
        try {
            // getPackageInfo throws NameNotFoundException when the package is not on the host,
            // which leaves hostPresent false and the host defaults in place.
            PackageInfo hostInfo = pm.getPackageInfo(packageName, 0);
            hostPresent = true;
            ApplicationInfo info = hostInfo.applicationInfo;
            hostVersionName = hostInfo.versionName;
            hostVersionCode = versionCodeOf(hostInfo);
            if (info != null) {
                if (!TextUtils.isEmpty(info.loadLabel(pm))) {
                    caption = GuestPackageNames.getLabel(context, packageName);
                }
                // An icon failure is swallowed so the version data already read is kept.
                try {
                    icon = pm.getApplicationIcon(info);
                } catch (Throwable ignored) {
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        boolean vaInstalled = false;
        boolean running = false;
        String vaVersionName = null;
        long vaVersionCode = 0L;
        try {
            // Any Throwable from the runtime queries reaches the outer catch, which clears
            // vaInstalled so the status falls back to the host-only cases.
            if (SpaceRuntime.get().isInstalled(packageName)) {
                vaInstalled = true;
                InstalledPackage installedPackage =
                        SpaceRuntime.get().getInstalledPackage(packageName, 0);
                if (installedPackage != null) {
                    PackageInfo loadedPackage =
                            installedPackage.getPackageInfo(0);
                    if (loadedPackage != null) {
                        vaVersionName = loadedPackage.versionName;
                        vaVersionCode = versionCodeOf(loadedPackage);
                    }

                    // Fall back to the guest icon when the host has none.
                    if (icon == null) {
                        // The guest ApplicationInfo is loaded through the host PackageManager.
                        PackageItemInfo item = installedPackage.getApplicationInfo(0);
                        if (item != null) {
                            try {
                                icon = item.loadIcon(pm);
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                }
                try {
                    // Running is only queried after isInstalled returned true, and a failure here
                    // just leaves running false.
                    running = SpaceRuntime.get().isAppRunning(packageName, 0);
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
            vaInstalled = false;
        }

        // The checks run in priority order: RUNNING beats every other state. VA_STALE needs both
        // version codes to be positive, so an unknown code never marks a copy stale. For example,
        // host 120 and guest 110 gives VA_STALE, while host 120 and guest 0 gives VA_INSTALLED.
        Status status;
        if (running) {
            status = Status.RUNNING;
        } else if (vaInstalled && hostPresent && hostVersionCode > 0 && vaVersionCode > 0
                && hostVersionCode > vaVersionCode) {
            status = Status.VA_STALE;
        } else if (vaInstalled) {
            status = Status.VA_INSTALLED;
        } else if (hostPresent) {
            status = Status.HOST_PRESENT;
        } else {
            status = Status.HOST_MISSING;
        }

        return new AppStatus(packageName, isPreinstalled, hostPresent, vaInstalled, running,
                hostVersionName, hostVersionCode, vaVersionName, vaVersionCode, caption, icon,
                status);
    }

    /** Whether the app is present on the host or loaded into the parallel space. */
    public boolean isAvailable() {
        return hostPresent || vaInstalled;
    }

    /**
     * Returns one action string per status; any value not matched explicitly falls to the rescan
     * string, the same as HOST_MISSING.
     */
    public String actionLabel(Context context) {
        switch (status) {
            case RUNNING:
                return context.getString(R.string.nte_action_return_game);
            case VA_STALE:
                return context.getString(R.string.nte_action_update_to_hyper);
            case VA_INSTALLED:
                return context.getString(R.string.nte_action_launch);
            case HOST_PRESENT:
                return context.getString(R.string.nte_action_put_in);
            case HOST_MISSING:
            default:
                return context.getString(R.string.nte_action_rescan);
        }
    }

    /**
     * Mirrors actionLabel with the status strings, and also defaults to the missing string.
     */
    public String statusLabel(Context context) {
        switch (status) {
            case RUNNING:
                return context.getString(R.string.nte_status_running);
            case VA_STALE:
                return context.getString(R.string.nte_status_stale);
            case VA_INSTALLED:
                return context.getString(R.string.nte_status_ready);
            case HOST_PRESENT:
                return context.getString(R.string.nte_status_can_put);
            case HOST_MISSING:
            default:
                return context.getString(R.string.nte_status_missing);
        }
    }

    /**
     * Builds two lines, the host version first and the parallel-space version second. A stale
     * guest copy uses its own format string, and a missing side uses a fixed string instead of a
     * version.
     */
    public String versionSummary(Context context) {
        String systemVersion = hostPresent
                ? context.getString(R.string.nte_ver_system,
                versionOrDefault(context, hostVersionName, hostVersionCode))
                : context.getString(R.string.nte_ver_system_missing);
        String hyperVersion;
        if (!vaInstalled) {
            hyperVersion = context.getString(R.string.nte_ver_hyper_missing);
        } else if (status == Status.VA_STALE) {
            hyperVersion = context.getString(R.string.nte_ver_hyper_stale,
                    versionOrDefault(context, vaVersionName, vaVersionCode));
        } else {
            hyperVersion = context.getString(R.string.nte_ver_hyper,
                    versionOrDefault(context, vaVersionName, vaVersionCode));
        }
        return systemVersion + "\n" + hyperVersion;
    }
}
