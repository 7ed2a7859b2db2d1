package profile;

/**
 * The build's flavor and the guest-side rules tied to it. This build routes Play services through
 * the microG packages bundled with the host ({@value #INTERNAL_MICROG}).
 */
public final class BuildFlavor {

    private static final String INTERNAL_MICROG = "internal_microg";

    private static final String FLAVOR = INTERNAL_MICROG;

    private BuildFlavor() {
    }

    /** The flavor name of this build. */
    public static String get() {
        return FLAVOR;
    }

    /** How Play services are provided to guests; the flavor name. */
    public static String getPlayServicesRoute() {
        return FLAVOR;
    }

    /** Whether this build's flavor turns the runtime's service bridging off; this one does not. */
    public static boolean isDisabled() {
        return false;
    }

    /**
     * Whether the package belongs to the Play services family: Google Play services, the Google
     * services framework and the Play Store, with their sub-packages.
     */
    public static boolean isPlayServicesPackage(String packageName) {
        return "com.google.android.gms".equals(packageName)
                || "com.google.android.gsf".equals(packageName)
                || "com.android.vending".equals(packageName)
                || packageName.startsWith("com.google.android.gms.")
                || packageName.startsWith("com.google.android.gsf.")
                || packageName.startsWith("com.android.vending.");
    }

    /**
     * Whether a guest package needs its external files and cache dirs redirected into the space.
     * Every guest does: it runs under the host's uid, which does not own the guest's own
     * Android/data directory.
     */
    public static boolean needsExternalDirFix(String packageName) {
        return true;
    }

    /** One-line summary of the rules above for a guest package and process, for logs. */
    public static Object describe(String packageName, String processName) {
        return "flavor=" + FLAVOR
                + " package=" + packageName
                + " process=" + processName
                + " playServices=" + isPlayServicesPackage(packageName)
                + " externalDirFix=" + needsExternalDirFix(packageName);
    }
}
