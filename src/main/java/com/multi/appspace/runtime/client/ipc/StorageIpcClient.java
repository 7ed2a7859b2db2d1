package com.multi.appspace.runtime.client.ipc;

import android.os.RemoteException;

import com.multi.appspace.runtime.client.core.SpaceRuntime;
import com.multi.appspace.runtime.client.env.ClientErrorHandler;
import com.multi.appspace.runtime.server.IHyperStorageService;

/**
 * Singleton client for the "vs" storage service, built the same way as the location client.
 */
public class StorageIpcClient {
    private static final StorageIpcClient INSTANCE = new StorageIpcClient();
    private IHyperStorageService service;

    public static StorageIpcClient getInstance() {
        return INSTANCE;
    }

    private Object obtainService() {
        return IHyperStorageService.Stub.asInterface(ServiceFetcher.get("vs"));
    }

    /**
     * Reuses the cached proxy while its binder pings alive, or always inside the server process.
     * Otherwise a new proxy is fetched and overwrites the cache.
     */
    public IHyperStorageService getService() {
        IHyperStorageService iHyperStorageService = this.service;
        if (iHyperStorageService != null) {
            if (iHyperStorageService.asBinder().pingBinder() || SpaceRuntime.get().isServerProcess()) {
                return this.service;
            }
        }
        synchronized (this) {
            this.service = IpcCast.cast(IHyperStorageService.class, obtainService());
        }
        return this.service;
    }

    public String getVirtualStorage2(String str, int i) {
        try {
            return getService().getVirtualStorage(str, i);
        } catch (RemoteException e) {
            // A RemoteException is not rethrown; the caller gets the handler's result cast to
            // String.
            return (String) ClientErrorHandler.handle(e);
        }
    }

    public boolean isVirtualStorageEnable2(String str, int i) {
        try {
            return getService().isVirtualStorageEnable(str, i);
        } catch (RemoteException e) {
            // The handler's result is unboxed here, so it must be a Boolean.
            return ((Boolean) ClientErrorHandler.handle(e)).booleanValue();
        }
    }

    public void setVirtualStorage2(String str, int i, String str2) {
        try {
            getService().setVirtualStorage(str, i, str2);
        } catch (RemoteException e) {
            ClientErrorHandler.handle(e);
        }
    }

    public void setVirtualStorageState2(String str, int i, boolean z) {
        try {
            getService().setVirtualStorageState(str, i, z);
        } catch (RemoteException e) {
            ClientErrorHandler.handle(e);
        }
    }
}
