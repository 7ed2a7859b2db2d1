package com.multi.appspace.runtime.client.hook.proxies.appwidget;

import com.android.internal.appwidget.IAppWidgetService;

import com.multi.appspace.runtime.client.hook.base.ServiceHook;

/**
 * Hooks the "appwidget" service; its calls pass through, seen by the hook layer.
 */
public class AppWidgetManagerProxy extends ServiceHook {

    public AppWidgetManagerProxy() {
        super(IAppWidgetService.Stub.class, "appwidget");
    }
}
