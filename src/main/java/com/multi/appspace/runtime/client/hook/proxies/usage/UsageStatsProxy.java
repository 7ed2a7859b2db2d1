package com.multi.appspace.runtime.client.hook.proxies.usage;

import android.app.usage.IUsageStatsManager;

import com.multi.appspace.runtime.client.hook.base.ServiceHook;

/**
 * Hooks the "usagestats" service; its calls pass through, seen by the hook layer.
 */
public class UsageStatsProxy extends ServiceHook {

    public UsageStatsProxy() {
        super(IUsageStatsManager.Stub.class, "usagestats");
    }
}
