package compat;

import android.os.Bundle;
import android.os.IBinder;

/**
 * Puts and reads binder extras of a {@link Bundle}.
 */
public final class BundleExtras {

    private BundleExtras() {
    }

    public static void putBinder(Bundle bundle, String key, IBinder binder) {
        bundle.putBinder(key, binder);
    }

    /** Returns the binder stored under {@code key}, or null when there is none. */
    public static IBinder getBinder(Bundle bundle, String key) {
        return bundle.getBinder(key);
    }
}
