package com.multi.appspace.runtime.server.accounts;

import android.os.Binder;

/**
 * Account manager of the runtime server for guest accounts, registered as "account". Created by
 * {@link #systemReady()} when the server starts.
 */
public class HAccountManagerService extends Binder {
    private static HAccountManagerService instance;

    private HAccountManagerService() {
    }

    /** Creates the service once; later calls keep the first instance. */
    public static synchronized void systemReady() {
        if (instance == null) {
            instance = new HAccountManagerService();
        }
    }

    /** Returns the service, or null before {@link #systemReady()}. */
    public static synchronized HAccountManagerService get() {
        return instance;
    }
}
