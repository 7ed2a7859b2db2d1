package com.multi.appspace.runtime.client.hook.proxies.telephony;

import com.android.internal.telephony.ITelephony;

import com.multi.appspace.runtime.client.hook.base.ServiceHook;

/**
 * Hooks the telephony service ("phone"); its calls pass through, seen by the hook layer.
 */
public class TelephonyManagerProxy extends ServiceHook {

    public TelephonyManagerProxy() {
        super(ITelephony.Stub.class, "phone");
    }
}
