/*
 * Wraps the "graphicsstats" binder service, obtained through the stub mirror's asInterface. After
 * the handlers the base class declares, it adds a SimpleMethodHook for requestBufferForProcess.
 */
package com.multi.appspace.runtime.client.hook.proxies.graphics;

import com.multi.appspace.runtime.client.hook.base.ServiceHook;
import com.multi.appspace.runtime.client.hook.base.SimpleMethodHook;

import graphics.GraphicsStatsMirror.GraphicsStatsStubMirror;

public class GraphicsStatsProxy extends ServiceHook {

    public GraphicsStatsProxy() {
        super(GraphicsStatsStubMirror.asInterface, "graphicsstats");
    }

    @Override
    protected void installDeclaredHooks() {
        super.installDeclaredHooks();
        registerHandler(new SimpleMethodHook("requestBufferForProcess"));
    }
}
