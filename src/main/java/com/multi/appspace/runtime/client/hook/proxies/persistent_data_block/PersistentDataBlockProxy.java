package com.multi.appspace.runtime.client.hook.proxies.persistent_data_block;

import android.service.persistentdata.IPersistentDataBlockService;

import com.multi.appspace.runtime.client.hook.base.ServiceHook;

/**
 * Hooks the "persistent_data_block" service; its calls pass through, seen by the hook layer.
 */
public class PersistentDataBlockProxy extends ServiceHook {

    public PersistentDataBlockProxy() {
        super(IPersistentDataBlockService.Stub.class, "persistent_data_block");
    }
}
