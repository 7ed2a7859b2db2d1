package com.multi.appspace.runtime.os;

import com.multi.appspace.runtime.client.HClientImpl;

/**
 * The caller's identity that a client sends with its calls to the runtime server: every process
 * runs under the host's uid, so the server learns the guest's virtual uid only this way.
 */
public final class RuntimeUserHandle {

    private RuntimeUserHandle() {
    }

    public static int getCallingUid() {
        return HClientImpl.get().getVUid();
    }
}
