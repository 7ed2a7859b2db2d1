package com.multi.appspace.runtime.client.hook.proxies.battery;

import com.multi.appspace.runtime.client.hook.base.ServiceHook;

import app.internal.BatteryStatsMirror.BatteryStatsStub;

/**
 * Hooks the "batterystats" service; its calls pass through, seen by the hook layer.
 */
public class BatteryStatsHook extends ServiceHook {

    public BatteryStatsHook() {
        super(BatteryStatsStub.TYPE, "batterystats");
    }
}
