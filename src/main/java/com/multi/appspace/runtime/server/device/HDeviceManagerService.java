package com.multi.appspace.runtime.server.device;

import android.os.Binder;

/**
 * Device identity manager of the runtime server for guest users, registered as "device".
 */
public class HDeviceManagerService extends Binder {
    private static final HDeviceManagerService INSTANCE = new HDeviceManagerService();

    private HDeviceManagerService() {
    }

    public static HDeviceManagerService get() {
        return INSTANCE;
    }
}
