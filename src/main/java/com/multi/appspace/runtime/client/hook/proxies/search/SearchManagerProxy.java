package com.multi.appspace.runtime.client.hook.proxies.search;

import android.app.ISearchManager;

import com.multi.appspace.runtime.client.hook.base.ServiceHook;

/**
 * Hooks the "search" service; its calls pass through, seen by the hook layer.
 */
public class SearchManagerProxy extends ServiceHook {

    public SearchManagerProxy() {
        super(ISearchManager.Stub.class, "search");
    }
}
