package com.multi.appspace.app.product;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The game packages this app is made to run in its space. Diagnostics follow these guests, and
 * their package names are not redacted as third-party names.
 */
final class GuestPackageNames {
    private static final String NTE_PACKAGE = "com.hottagames.nte";

    static final List<String> guestPackageNames = Collections.unmodifiableList(
            Arrays.asList(NTE_PACKAGE, "com.hottagames.yh.laohu"));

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
}
