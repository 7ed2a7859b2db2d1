package com.multi.appspace.app.product;

import android.content.Context;

import com.multi.appspace.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The game packages this app is made to run in its space. Diagnostics follow these guests, and
 * their package names are not redacted as third-party names.
 */
public final class GuestPackageNames {
    private static final String NTE_PACKAGE = "com.hottagames.nte";
    private static final String NTE_LAOHU_PACKAGE = "com.hottagames.yh.laohu";

    /** The guest packages, in the order the screens list them. */
    public static final List<String> PACKAGES = Collections.unmodifiableList(
            Arrays.asList(NTE_PACKAGE, NTE_LAOHU_PACKAGE));

    /** The same list under the name the diagnostics read. */
    static final List<String> guestPackageNames = PACKAGES;

    private GuestPackageNames() {
    }

    /** True for a guest package whose diagnostics are collected without an explicit filter. */
    static boolean isTrackedPackage(String packageName) {
        return guestPackageNames.contains(packageName);
    }

    /** True for a guest package the app is built for, which is kept unredacted in reports. */
    static boolean isBuiltinPackage(String packageName) {
        return guestPackageNames.contains(packageName);
    }

    /** True for the NTE game package itself. */
    static boolean isNteGuestPackage(String packageName) {
        return NTE_PACKAGE.equals(packageName);
    }

    /** True for a package the app lists ahead of any install: one of its guest packages. */
    static boolean isPreinstalled(String packageName) {
        return PACKAGES.contains(packageName);
    }

    /**
     * The name the screens show for a guest package, in the context's language. A package outside
     * the list is shown by its package name.
     */
    static String getLabel(Context context, String packageName) {
        if (NTE_PACKAGE.equals(packageName)) {
            return context.getString(R.string.guest_label_nte);
        }
        if (NTE_LAOHU_PACKAGE.equals(packageName)) {
            return context.getString(R.string.guest_label_nte_laohu);
        }
        return packageName;
    }
}
