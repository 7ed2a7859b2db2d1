package com.multi.appspace.runtime.client.hook.proxies.am;

import android.app.IActivityTaskManager;

import com.multi.appspace.runtime.client.hook.base.ServiceHook;

/**
 * Hooks the activity task manager ("activity_task"), which starts and moves the process's
 * activities; its calls pass through, seen by the hook layer.
 */
public class ActivityManagerSupportProxy extends ServiceHook {

    public ActivityManagerSupportProxy() {
        super(IActivityTaskManager.Stub.class, "activity_task");
    }
}
