package com.multi.appspace.runtime.client.hook.proxies.media.session;

import com.multi.appspace.runtime.client.hook.base.ServiceHook;

import mediasession.SessionManagerMirror.SessionManagerStubMirror;

/**
 * Hooks the "media_session" service; its calls pass through, seen by the hook layer.
 */
public class MediaSessionProxy extends ServiceHook {

    public MediaSessionProxy() {
        super(SessionManagerStubMirror.asInterface, "media_session");
    }
}
