package com.multi.appspace.runtime.client.hook.gms;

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

    // Temp-process anchor
    /** True when the space's Play services are microG's, as this build's flavor routes them. */
    public static boolean isMicrogMode() {
        return "internal_microg".equals(profile.BuildFlavor.getPlayServicesRoute());
    }
}
