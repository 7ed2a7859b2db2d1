package com.multi.appspace.runtime.client.hook.proxies.wifi;

import android.net.wifi.IWifiManager;

import com.multi.appspace.runtime.client.hook.base.ServiceHook;

/**
 * Hooks the "wifi" service; its calls pass through, seen by the hook layer.
 */
public class WifiManagerProxy extends ServiceHook {

    public WifiManagerProxy() {
        super(IWifiManager.Stub.class, "wifi");
    }
}
