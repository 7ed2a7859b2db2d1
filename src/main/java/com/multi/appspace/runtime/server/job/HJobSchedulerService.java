package com.multi.appspace.runtime.server.job;

import android.os.Binder;

/**
 * Job scheduler of the runtime server for guest jobs, registered as "job".
 */
public class HJobSchedulerService extends Binder {
    private static final HJobSchedulerService INSTANCE = new HJobSchedulerService();

    private HJobSchedulerService() {
    }

    public static HJobSchedulerService get() {
        return INSTANCE;
    }
}
