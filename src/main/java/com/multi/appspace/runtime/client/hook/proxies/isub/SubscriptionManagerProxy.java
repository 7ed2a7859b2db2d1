package com.multi.appspace.runtime.client.hook.proxies.isub;

import com.android.internal.telephony.ISub;

import com.multi.appspace.runtime.client.hook.base.ServiceHook;

/**
 * Hooks the "isub" service; its calls pass through, seen by the hook layer.
 */
public class SubscriptionManagerProxy extends ServiceHook {

    public SubscriptionManagerProxy() {
        super(ISub.Stub.class, "isub");
    }
}
