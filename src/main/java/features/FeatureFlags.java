package features;

import android.os.Build;

/**
 * Build-time switches for optional parts of the hook setup, plus the platform-level check the
 * activity-manager hook branches on.
 */
public final class FeatureFlags {

    /**
     * Off: InputMethodProxy, registered in every guest process, already hooks the input_method
     * service, so the view-package InputMethodManagerProxy would hook it a second time.
     */
    private static final boolean VIEW_PROXY = false;

    /** Off: the extra activity-manager and os proxies are not part of the default setup. */
    private static final boolean EXTRA_PROXIES = false;

    /** Off: guest processes keep the delegate hooks they installed. */
    private static final boolean DELEGATE_RESET = false;

    private FeatureFlags() {
    }

    /** Whether the view-package InputMethodManagerProxy is registered. */
    public static boolean isViewProxyEnabled() {
        return VIEW_PROXY;
    }

    /** Whether ActivityManagerExtraProxy and OsProxy are registered. */
    public static boolean isExtraProxiesEnabled() {
        return EXTRA_PROXIES;
    }

    /** Whether guest processes reset the delegate hooks after all proxies have run. */
    public static boolean isDelegateResetEnabled() {
        return DELEGATE_RESET;
    }

    /** Whether the platform is Android 8.0 (API 26) or newer. */
    public static boolean isOreo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
