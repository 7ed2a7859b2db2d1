package com.multi.appspace.runtime.client.hook.proxies.clipboard;

import android.content.IClipboard;

import com.multi.appspace.runtime.client.hook.base.ServiceHook;
import com.multi.appspace.runtime.client.hook.base.SimpleMethodHook;

import app.hook.ClipboardHooks;

/**
 * Hooks the "clipboard" service with the contracts of ClipboardHooks; their calls go out with the
 * host's package.
 */
public class ClipboardServiceHook extends ServiceHook {

    public ClipboardServiceHook() {
        super(IClipboard.Stub.class, "clipboard");
    }

    @Override
    protected void installDeclaredHooks() {
        super.installDeclaredHooks();
        SimpleMethodHook.bindContracts(this, ClipboardHooks.setPrimaryClipHook, ClipboardHooks.clearPrimaryClipHook,
                ClipboardHooks.getPrimaryClipHook, ClipboardHooks.getPrimaryClipDescriptionHook,
                ClipboardHooks.getPrimaryClipSourceHook, ClipboardHooks.hasPrimaryClipHook,
                ClipboardHooks.hasClipboardTextHook, ClipboardHooks.addPrimaryClipChangedListenerHook,
                ClipboardHooks.removePrimaryClipChangedListenerHook);
    }
}
