package com.multi.appspace.runtime.server.am;

import com.multi.appspace.runtime.server.pm.HAppManagerService;

/**
 * Connects the activity manager and the app manager of the runtime server to each other.
 */
public final class ActivityAppLinker {

    private ActivityAppLinker() {
    }

    public static void link(HActivityManagerService activityManager, HAppManagerService appManager) {
        activityManager.setAppManager(appManager);
        appManager.setActivityManager(activityManager);
    }
}
