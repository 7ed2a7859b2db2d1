package com.multi.appspace.runtime.client.hook.proxies.restriction;

import android.content.IRestrictionsManager;

import com.multi.appspace.runtime.client.hook.base.ServiceHook;

/**
 * Hooks the "restrictions" service; its calls pass through, seen by the hook layer.
 */
public class RestrictionsManagerProxy extends ServiceHook {

    public RestrictionsManagerProxy() {
        super(IRestrictionsManager.Stub.class, "restrictions");
    }
}
