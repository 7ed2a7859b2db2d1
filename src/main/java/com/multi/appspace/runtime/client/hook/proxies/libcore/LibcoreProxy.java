package com.multi.appspace.runtime.client.hook.proxies.libcore;

import com.multi.appspace.runtime.client.hook.base.HookBase;
import com.multi.appspace.runtime.client.hook.base.HookHost;

import libcore.io.Libcore;
import libcore.io.Os;

/**
 * Hooks libcore's Os (Libcore.os), through which the framework's file and system calls go; its
 * calls pass through, seen by the hook layer.
 */
public class LibcoreProxy extends HookBase<HookHost<Os>> {

    public LibcoreProxy() {
        super(new HookHost<>(Libcore.os));
        registerService("libcore");
    }

    @Override
    public void run() throws Throwable {
        Libcore.os = (Os) getHook().getProxyInterface();
    }

    @Override
    public boolean needsInstall() {
        return Libcore.os != getHook().getProxyInterface();
    }
}
