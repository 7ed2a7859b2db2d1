package com.multi.appspace.runtime.client.hook.proxies.window;

import android.view.IWindowManager;

import com.multi.appspace.runtime.client.hook.base.ServiceHook;

/**
 * Hooks the "window" service; its calls pass through, seen by the hook layer.
 */
public class WindowManagerProxy extends ServiceHook {

    public WindowManagerProxy() {
        super(IWindowManager.Stub.class, "window");
    }
}
