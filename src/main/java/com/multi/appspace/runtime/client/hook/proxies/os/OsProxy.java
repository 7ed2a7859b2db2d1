package com.multi.appspace.runtime.client.hook.proxies.os;

import android.os.IDeviceIdentifiersPolicyService;

import com.multi.appspace.runtime.client.hook.base.ServiceHook;

/**
 * Hooks the device identifiers service ("device_identifiers"), which gives the serial number; its
 * calls pass through, seen by the hook layer.
 */
public class OsProxy extends ServiceHook {

    public OsProxy() {
        super(IDeviceIdentifiersPolicyService.Stub.class, "device_identifiers");
    }
}
