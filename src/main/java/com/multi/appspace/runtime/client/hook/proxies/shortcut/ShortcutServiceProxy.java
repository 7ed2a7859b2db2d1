package com.multi.appspace.runtime.client.hook.proxies.shortcut;

import android.content.pm.IShortcutService;

import com.multi.appspace.runtime.client.hook.base.ServiceHook;

/**
 * Hooks the "shortcut" service; its calls pass through, seen by the hook layer.
 */
public class ShortcutServiceProxy extends ServiceHook {

    public ShortcutServiceProxy() {
        super(IShortcutService.Stub.class, "shortcut");
    }
}
