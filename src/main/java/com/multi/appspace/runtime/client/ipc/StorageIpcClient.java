/*
 * Gives the process one shared client for a remote storage service fetched by the name "vs", with
 * each call keyed by package and user id. getService reuses a cached proxy while its binder
 * answers a ping, or always inside the server process, and fetches a new one otherwise. A
 * RemoteException goes to ClientErrorHandler.
 */
package com.multi.appspace.runtime.client.ipc;

import android.os.RemoteException;

import com.multi.appspace.runtime.client.core.SpaceRuntime;
import com.multi.appspace.runtime.client.env.ClientErrorHandler;
import com.multi.appspace.runtime.server.IHyperStorageService;

public class StorageIpcClient {
    private static final StorageIpcClient INSTANCE = new StorageIpcClient();
    private IHyperStorageService service;

    public static StorageIpcClient getInstance() {
        return INSTANCE;
    }

    private Object obtainService() {
        return IHyperStorageService.Stub.asInterface(ServiceFetcher.get("vs"));
    }

    public IHyperStorageService getService() {
        IHyperStorageService cached = this.service;
        if (cached != null) {
            // Outside the server process, a failed ping leads to a fresh lookup through
            // ServiceFetcher during this call.
            if (cached.asBinder().pingBinder() || SpaceRuntime.get().isServerProcess()) {
                return this.service;
            }
        }
        synchronized (this) {
            this.service = IpcCast.cast(IHyperStorageService.class, obtainService());
        }
        return this.service;
    }

    public String getVirtualStorage2(String packageName, int userId) {
        try {
            return getService().getVirtualStorage(packageName, userId);
        } catch (RemoteException e) {
            // On failure the getter returns the handler's result cast to String.
            return (String) ClientErrorHandler.handle(e);
        }
    }

    public boolean isVirtualStorageEnable2(String packageName, int userId) {
        try {
            return getService().isVirtualStorageEnable(packageName, userId);
        } catch (RemoteException e) {
            // On failure the handler's result is unboxed to a boolean.
            return ((Boolean) ClientErrorHandler.handle(e)).booleanValue();
        }
    }

    public void setVirtualStorage2(String packageName, int userId, String path) {
        try {
            getService().setVirtualStorage(packageName, userId, path);
        } catch (RemoteException e) {
            // The handler's result is dropped, so the setter returns normally unless the handler
            // throws.
            ClientErrorHandler.handle(e);
        }
    }

    public void setVirtualStorageState2(String packageName, int userId, boolean enable) {
        try {
            getService().setVirtualStorageState(packageName, userId, enable);
        } catch (RemoteException e) {
            ClientErrorHandler.handle(e);
        }
    }
}
