package com.multi.appspace.runtime.client.hook.proxies.power;

import android.os.IPowerManager;

import com.multi.appspace.runtime.client.hook.base.ServiceHook;

/**
 * Hooks the "power" service; its calls pass through, seen by the hook layer.
 */
public class PowerManagerProxy extends ServiceHook {

    public PowerManagerProxy() {
        super(IPowerManager.Stub.class, "power");
    }
}
