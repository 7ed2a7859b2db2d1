/*
 * Wraps the "dropbox" binder service. After the base class's declared hooks, it registers an
 * ArgsMethodHook for getNextEntry, built with a null value.
 */
package com.multi.appspace.runtime.client.hook.proxies.dropbox;

import com.multi.appspace.runtime.client.hook.base.ArgsMethodHook;
import com.multi.appspace.runtime.client.hook.base.ServiceHook;

import dropbox.DropBoxManagerMirror.DropBoxStubMirror;

public class DropBoxProxy extends ServiceHook {

    public DropBoxProxy() {
        super(DropBoxStubMirror.asInterface, "dropbox");
    }

    @Override
    protected void installDeclaredHooks() {
        super.installDeclaredHooks();
        registerHandler(new ArgsMethodHook("getNextEntry", null));
    }
}
