package com.multi.appspace.runtime.client.hook.proxies.isms;

import com.android.internal.telephony.ISms;

import com.multi.appspace.runtime.client.hook.base.ServiceHook;

/**
 * Hooks the "isms" service; its calls pass through, seen by the hook layer.
 */
public class SmsManagerProxy extends ServiceHook {

    public SmsManagerProxy() {
        super(ISms.Stub.class, "isms");
    }
}
