package com.multi.appspace.runtime.client.hook.proxies.telephony;

import com.android.internal.telephony.ITelephonyRegistry;

import com.multi.appspace.runtime.client.hook.base.ServiceHook;

/**
 * Hooks the "telephony.registry" service; its calls pass through, seen by the hook layer.
 */
public class TelephonyRegistryProxy extends ServiceHook {

    public TelephonyRegistryProxy() {
        super(ITelephonyRegistry.Stub.class, "telephony.registry");
    }
}
