package com.multi.appspace.runtime.client.hook.proxies.phonesubinfo;

import com.android.internal.telephony.IPhoneSubInfo;

import com.multi.appspace.runtime.client.hook.base.ServiceHook;

/**
 * Hooks the "iphonesubinfo" service; its calls pass through, seen by the hook layer.
 */
public class PhoneSubInfoProxy extends ServiceHook {

    public PhoneSubInfoProxy() {
        super(IPhoneSubInfo.Stub.class, "iphonesubinfo");
    }
}
