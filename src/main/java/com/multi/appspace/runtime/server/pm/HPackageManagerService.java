package com.multi.appspace.runtime.server.pm;

import android.os.Binder;

/**
 * Package manager of the runtime server, registered as "package". Created by
 * {@link #systemReady()} when the server starts.
 */
public class HPackageManagerService extends Binder {
    private static HPackageManagerService instance;

    private HPackageManagerService() {
    }

    /** Creates the service once; later calls keep the first instance. */
    public static synchronized void systemReady() {
        if (instance == null) {
            instance = new HPackageManagerService();
        }
    }

    /** Returns the service, or null before {@link #systemReady()}. */
    public static synchronized HPackageManagerService get() {
        return instance;
    }
}
