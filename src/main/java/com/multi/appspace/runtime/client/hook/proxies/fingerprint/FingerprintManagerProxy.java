package com.multi.appspace.runtime.client.hook.proxies.fingerprint;

import android.hardware.fingerprint.IFingerprintService;

import com.multi.appspace.runtime.client.hook.base.ServiceHook;

/**
 * Hooks the "fingerprint" service; its calls pass through, seen by the hook layer.
 */
public class FingerprintManagerProxy extends ServiceHook {

    public FingerprintManagerProxy() {
        super(IFingerprintService.Stub.class, "fingerprint");
    }
}
