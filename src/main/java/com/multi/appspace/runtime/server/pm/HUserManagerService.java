package com.multi.appspace.runtime.server.pm;

import android.os.Binder;

/**
 * User manager of the runtime server (guest users), registered as "user".
 */
public class HUserManagerService extends Binder {
    private static final HUserManagerService INSTANCE = new HUserManagerService();

    private HUserManagerService() {
    }

    public static HUserManagerService get() {
        return INSTANCE;
    }
}
