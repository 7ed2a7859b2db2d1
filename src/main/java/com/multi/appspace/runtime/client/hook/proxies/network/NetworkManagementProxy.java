package com.multi.appspace.runtime.client.hook.proxies.network;

import android.os.INetworkManagementService;

import com.multi.appspace.runtime.client.hook.base.ServiceHook;

/**
 * Hooks the "network_management" service; its calls pass through, seen by the hook layer.
 */
public class NetworkManagementProxy extends ServiceHook {

    public NetworkManagementProxy() {
        super(INetworkManagementService.Stub.class, "network_management");
    }
}
