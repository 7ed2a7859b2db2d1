package com.multi.appspace.runtime.client.hook.proxies.mount;

import com.multi.appspace.runtime.client.hook.base.ServiceHook;

import app.storage.StorageManagerRef.StorageStubRef;

/**
 * Hooks the storage manager ("mount"); its calls pass through, seen by the hook layer.
 */
public class MountServiceProxy extends ServiceHook {

    public MountServiceProxy() {
        super(StorageStubRef.asInterface, "mount");
    }
}
