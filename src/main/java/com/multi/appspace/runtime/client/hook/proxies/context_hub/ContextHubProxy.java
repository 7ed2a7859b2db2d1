/*
 * Wraps the binder service named by getServiceName(), "contexthub". After the base class's
 * declared hooks, it registers an ArgsMethodHook for registerCallback, built with the value 0.
 */
package com.multi.appspace.runtime.client.hook.proxies.context_hub;

import com.multi.appspace.runtime.client.hook.base.ArgsMethodHook;
import com.multi.appspace.runtime.client.hook.base.ServiceHook;

import contexthub.ContextHubManagerMirror.ContextHubStubMirror;

public class ContextHubProxy extends ServiceHook {

    public ContextHubProxy() {
        super(ContextHubStubMirror.asInterface, getServiceName());
    }

    @Override
    protected void installDeclaredHooks() {
        super.installDeclaredHooks();
        registerHandler(new ArgsMethodHook("registerCallback", 0));
    }

    private static String getServiceName() {
        return "contexthub";
    }
}
