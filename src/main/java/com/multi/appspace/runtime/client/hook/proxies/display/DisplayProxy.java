/*
 * Swaps the mDm binder held by the DisplayManagerGlobal singleton for a proxy, reaching both
 * through mirror fields. The constructor captures the current mDm and registers the proxy under
 * "display". needsInstall compares the field with the proxy, and run writes the proxy into it, so
 * the two form a check-then-install pair. On top of the base class's declared hooks,
 * createVirtualDisplay gets a SimpleMethodHook.
 */
package com.multi.appspace.runtime.client.hook.proxies.display;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.IInterface;

import com.multi.appspace.runtime.client.hook.base.HookBase;
import com.multi.appspace.runtime.client.hook.base.HookHost;
import com.multi.appspace.runtime.client.hook.base.SimpleMethodHook;

import display.DisplayManagerGlobalMirror;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class DisplayProxy extends HookBase<HookHost<IInterface>> {

    /**
     * Wraps the mDm binder read from the DisplayManagerGlobal singleton at construction. run()
     * later writes the proxy back into that same field.
     */
    public DisplayProxy() {
        super(new HookHost<>((IInterface) DisplayManagerGlobalMirror.mDm.get(DisplayManagerGlobalMirror.getInstance.call())));
        registerService("display");
    }

    @Override
    public void run() throws Throwable {
        Object displayManagerGlobal = DisplayManagerGlobalMirror.getInstance.call();
        DisplayManagerGlobalMirror.mDm.set(displayManagerGlobal, getHook().getProxyInterface());
    }

    @Override
    public boolean needsInstall() {
        Object displayManagerGlobal = DisplayManagerGlobalMirror.getInstance.call();
        // This is a reference comparison, so any other value, including a later replacement of
        // mDm, makes needsInstall return true.
        IInterface oldHook = (IInterface) DisplayManagerGlobalMirror.mDm.get(displayManagerGlobal);
        return oldHook != getHook().getProxyInterface();
    }

    @Override
    protected void installDeclaredHooks() {
        super.installDeclaredHooks();
        registerHandler(new SimpleMethodHook("createVirtualDisplay"));
    }
}
