package com.multi.appspace.runtime.client.hook.proxies.media.router;

import com.multi.appspace.runtime.client.hook.base.ServiceHook;

import app.mirror.system.MediaRouterServiceMirror.MediaRouterStubMirror;

/**
 * Hooks the "media_router" service; its calls pass through, seen by the hook layer.
 */
public class MediaRouterProxy extends ServiceHook {

    public MediaRouterProxy() {
        super(MediaRouterStubMirror.asInterface, "media_router");
    }
}
