package com.multi.appspace.runtime.client.hook.proxies.am;

import android.app.IUriGrantsManager;

import com.multi.appspace.runtime.client.hook.base.ServiceHook;

/**
 * Hooks the URI grants service ("uri_grants"), the activity manager's permission grants; its calls
 * pass through, seen by the hook layer.
 */
public class ActivityManagerExtraProxy extends ServiceHook {

    public ActivityManagerExtraProxy() {
        super(IUriGrantsManager.Stub.class, "uri_grants");
    }
}
