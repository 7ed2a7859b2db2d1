package com.multi.appspace.runtime.client.hook.proxies.imms;

import android.media.projection.IMediaProjectionManager;

import com.multi.appspace.runtime.client.hook.base.ServiceHook;

/**
 * Hooks the "media_projection" service; its calls pass through, seen by the hook layer.
 */
public class MediaProjectionProxy extends ServiceHook {

    public MediaProjectionProxy() {
        super(IMediaProjectionManager.Stub.class, "media_projection");
    }
}
