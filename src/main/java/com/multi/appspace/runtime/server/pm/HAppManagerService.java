package com.multi.appspace.runtime.server.pm;

import android.os.Binder;

import com.multi.appspace.runtime.server.am.HActivityManagerService;

/**
 * App manager of the runtime server (guest app install state), registered as "app". Created by
 * {@link #systemReady()} when the server starts.
 */
public class HAppManagerService extends Binder {
    private static HAppManagerService instance;

    private HActivityManagerService activityManager;

    private HAppManagerService() {
    }

    /** Creates the service once; later calls keep the first instance. */
    public static synchronized void systemReady() {
        if (instance == null) {
            instance = new HAppManagerService();
        }
    }

    /** Returns the service, or null before {@link #systemReady()}. */
    public static synchronized HAppManagerService get() {
        return instance;
    }

    public void setActivityManager(HActivityManagerService activityManager) {
        this.activityManager = activityManager;
    }

    /**
     * Scans the installed guest packages at server start. The package store this reads comes
     * with the package-manager work; until then there is nothing to scan.
     */
    public void scanApps() {
    }
}
