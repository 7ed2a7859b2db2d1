package com.multi.appspace.runtime.client.env;

import android.os.RemoteException;

import com.multi.appspace.runtime.client.HClientImpl;

/**
 * What a client process reports about itself when something fails: the guest package and
 * process name the runtime server bound it for (as HClientImpl holds them), and the handling of
 * failed server calls.
 */
public final class ClientErrorHandler {

    private ClientErrorHandler() {
    }

    /** The package the runtime server started this process for; null outside guest processes. */
    public static String getInitialPackage() {
        return HClientImpl.get().getCurrentPackage();
    }

    /** The guest process name the runtime server gave this process; null outside guest processes. */
    public static String getProcessName() {
        return HClientImpl.get().getProcessName();
    }

    /**
     * A failed call means the runtime server is gone, and no result can stand in for its answer,
     * so this never returns: the call fails with an unchecked exception that carries the cause.
     */
    public static <T> T handle(RemoteException e) {
        throw new IllegalStateException("Runtime server call failed", e);
    }

    /** Same as {@link #handle(RemoteException)}. */
    public static Object onRemoteException(RemoteException e) {
        return handle(e);
    }
}
