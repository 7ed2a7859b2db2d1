package com.multi.appspace.runtime.server.am;

import android.content.Context;
import android.os.Binder;

import com.multi.appspace.runtime.server.pm.HAppManagerService;

/**
 * Activity manager of the runtime server, registered as "activity". Created by
 * {@link #systemReady(Context)} when the server starts.
 */
public class HActivityManagerService extends Binder {
    private static HActivityManagerService instance;

    private final Context context;
    private HAppManagerService appManager;

    private HActivityManagerService(Context context) {
        this.context = context;
    }

    /** Creates the service once; later calls keep the first instance. */
    public static synchronized void systemReady(Context context) {
        if (instance == null) {
            instance = new HActivityManagerService(context.getApplicationContext());
        }
    }

    /** Returns the service, or null before {@link #systemReady(Context)}. */
    public static synchronized HActivityManagerService get() {
        return instance;
    }

    void setAppManager(HAppManagerService appManager) {
        this.appManager = appManager;
    }
}
