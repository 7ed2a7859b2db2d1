/*
 * Wraps the binder service registered as "connectivity", obtained through the stub mirror's
 * asInterface. After the handlers the base class declares, it adds handlers for four calls:
 * SimpleMethodHook for three of them and ResultMethodHook for getActiveNetworkInfoForUid.
 */
package com.multi.appspace.runtime.client.hook.proxies.connectivity;

import com.multi.appspace.runtime.client.hook.base.ResultMethodHook;
import com.multi.appspace.runtime.client.hook.base.ServiceHook;
import com.multi.appspace.runtime.client.hook.base.SimpleMethodHook;

import connectivity.ConnectivityManagerMirror.ConnectivityStubMirror;

public class ConnectivityProxy extends ServiceHook {

    public ConnectivityProxy() {
        super(ConnectivityStubMirror.asInterface, "connectivity");
    }

    @Override
    protected void installDeclaredHooks() {
        super.installDeclaredHooks();
        registerHandler(new SimpleMethodHook("getNetworkCapabilities"));
        registerHandler(new SimpleMethodHook("getLinkProperties"));
        registerHandler(new SimpleMethodHook("getActiveNetworkInfo"));
        registerHandler(new ResultMethodHook("getActiveNetworkInfoForUid"));
    }
}
