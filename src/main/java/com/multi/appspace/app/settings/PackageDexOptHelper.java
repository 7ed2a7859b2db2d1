/*
 * Gets the system package manager object by reflectively calling the static getPackageManager on
 * ActivityThread. It then reflectively invokes a dex-opt method on that object for this app's own
 * package name. Both entry points catch every Throwable and return false on any failure, so
 * callers learn only whether the call reported success.
 */
package com.multi.appspace.app.settings;

import android.app.ActivityThread;
import android.content.Context;

import java.lang.reflect.Method;

/**
 * Asks the system package manager, through hidden APIs, to dex-optimize this app.
 */
public class PackageDexOptHelper {


    /**
     * Passes the app's package name with the fixed arguments false, 2 and true. A null package
     * manager makes getClass throw, and the catch turns that into false.
     */
    public static boolean performDexOpt(Context context) {
        try {
            Object packageManager = getPackageManager();
            Method performDexOptMethod = packageManager.getClass().getDeclaredMethod("performDexOpt", String.class, boolean.class, int.class, boolean.class);
            return (Boolean) performDexOptMethod.invoke(packageManager, context.getPackageName(), false, 2, true);
        } catch (Throwable ignore) {
            return false;
        }
    }

    /**
     * Same path as performDexOpt, but looks up performDexOptMode and passes the compiler filter
     * string "speed". It returns false early when the package manager is null.
     */
    static boolean performDexOptSpeed(Context context) {
        try {
            Object packageManager = getPackageManager();
            if (packageManager == null)
                return false;
            Method performDexOptMethodMode = packageManager.getClass().getDeclaredMethod("performDexOptMode", String.class, boolean.class, String.class, boolean.class);
            return (Boolean) performDexOptMethodMode.invoke(packageManager, context.getPackageName(), false, "speed", true);
        } catch (Throwable ignore) {

        }
        return false;
    }


    private static Object getPackageManager() throws Exception {
        // The target is static, so invoke receives null as its receiver.
        Method getPackageManagerMethod = ActivityThread.class.getDeclaredMethod("getPackageManager");
        return getPackageManagerMethod.invoke(null);
    }

}
