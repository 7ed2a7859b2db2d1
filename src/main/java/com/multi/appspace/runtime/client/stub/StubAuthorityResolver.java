package com.multi.appspace.runtime.client.stub;

import com.multi.appspace.runtime.client.core.SpaceRuntime;

import app.runtime.protocol.RuntimeProtocol;

/**
 * The authority of the stub provider of a guest process slot N ({@link StubContentProvider},
 * "<host>.runtime.stub.pN" in the manifest).
 */
public final class StubAuthorityResolver {

    private StubAuthorityResolver() {
    }

    public static String getAuthority(int vpid) {
        return RuntimeProtocol.buildStubAction(SpaceRuntime.get().getHostPackageName()) + "p" + vpid;
    }
}
