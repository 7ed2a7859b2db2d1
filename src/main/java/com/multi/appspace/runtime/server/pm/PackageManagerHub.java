package com.multi.appspace.runtime.server.pm;

import android.os.IBinder;

import com.multi.appspace.runtime.client.ipc.RuntimeProviderUris;
import com.multi.appspace.runtime.helper.utils.LogHelper;

/**
 * Entry points of the package side of the runtime used from outside the server process.
 */
public final class PackageManagerHub {
    private static final String TAG = "PackageManagerHub";

    private PackageManagerHub() {
    }

    /**
     * Run by the daemon's periodic job: reaching the runtime provider starts the server process
     * and its services again if the system has killed them.
     */
    public static void onPeriodicJob() {
        IBinder service = RuntimeProviderUris.getService("package");
        LogHelper.info(TAG, "periodic job package service=%s",
                service != null && service.isBinderAlive() ? "alive" : "unavailable");
    }
}
