package com.multi.appspace.runtime.client.ipc;

import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.os.RemoteException;

import com.multi.appspace.runtime.client.env.ClientErrorHandler;
import com.multi.appspace.runtime.server.IPackageManager;

import java.util.Collections;
import java.util.List;

/**
 * Client for the package queries of the space: which guest activities and content providers
 * answer an intent or an authority for a virtual user. The answers come from the runtime server's
 * package service ("package"), which resolves them from the installed guests' manifests; while the
 * service can't be reached every query finds nothing.
 */
public final class IpcClient {
    private static final IpcClient INSTANCE = new IpcClient();

    private IpcClient() {
    }

    public static IpcClient get() {
        return INSTANCE;
    }

    private static IPackageManager packageManager() {
        return IPackageManager.Stub.asInterface(RuntimeProviderUris.getService("package"));
    }

    /** Guest activities of the user that accept the intent with the given MIME type. */
    public List<ResolveInfo> queryIntentActivities(Intent intent, String resolvedType, int flags,
                                                   int userId) {
        IPackageManager manager = packageManager();
        try {
            return manager == null ? Collections.emptyList()
                    : manager.queryIntentActivities(intent, resolvedType, flags, userId);
        } catch (RemoteException e) {
            return ClientErrorHandler.handle(e);
        }
    }

    /** The guest provider of the user that serves the authority, or null when none does. */
    public ProviderInfo resolveContentProvider(String authority, int flags, int userId) {
        IPackageManager manager = packageManager();
        try {
            return manager == null ? null : manager.resolveContentProvider(authority, flags, userId);
        } catch (RemoteException e) {
            return ClientErrorHandler.handle(e);
        }
    }
}
