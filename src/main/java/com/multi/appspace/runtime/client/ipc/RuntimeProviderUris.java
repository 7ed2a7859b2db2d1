package com.multi.appspace.runtime.client.ipc;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.multi.appspace.runtime.server.interfaces.IServiceFetcher;

import app.runtime.protocol.RuntimeProtocol;

/**
 * Reaches the runtime server's BinderProvider: its authority, and service lookup by name through
 * the IServiceFetcher that the provider hands out for the method "@".
 */
public final class RuntimeProviderUris {
    /** Authority of the runtime server's BinderProvider for the host package. */
    public static final String RUNTIME_PROVIDER =
            RuntimeProtocol.buildBinderProviderAuthority("com.multi.appspace");

    private static IServiceFetcher fetcher;

    private RuntimeProviderUris() {
    }

    /**
     * Returns the binder the server registered under the name, or null when the server cannot be
     * reached or has no such service.
     */
    public static IBinder getService(String name) {
        IServiceFetcher serviceFetcher = getFetcher();
        if (serviceFetcher == null) {
            return null;
        }
        try {
            return serviceFetcher.getService(name);
        } catch (RemoteException e) {
            return null;
        }
    }

    /** Same lookup as {@link #getService(String)}. */
    public static IBinder getServiceBinder(String name) {
        return getService(name);
    }

    /**
     * Keeps the fetcher while its binder is alive; otherwise asks the provider for a new one,
     * which also starts the server process when it is not running.
     */
    private static synchronized IServiceFetcher getFetcher() {
        if (fetcher != null && fetcher.asBinder().isBinderAlive()) {
            return fetcher;
        }
        fetcher = null;
        Bundle reply = ContentCallHelper.callCurrent(RUNTIME_PROVIDER, "@", null, null);
        IBinder binder = reply != null ? reply.getBinder(RuntimeProtocol.EXTRA_BINDER) : null;
        if (binder != null) {
            fetcher = IServiceFetcher.Stub.asInterface(binder);
        }
        return fetcher;
    }
}
