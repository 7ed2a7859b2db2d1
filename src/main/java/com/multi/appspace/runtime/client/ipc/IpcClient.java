package com.multi.appspace.runtime.client.ipc;

import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;

import java.util.Collections;
import java.util.List;

/**
 * Client for the package queries of the space: which guest activities and content providers
 * answer an intent or an authority for a virtual user. The answers come from the runtime server's
 * package service ("package"), which holds no guest package records and takes no calls yet, so
 * every query finds nothing.
 */
public final class IpcClient {
    private static final IpcClient INSTANCE = new IpcClient();

    private IpcClient() {
    }

    public static IpcClient get() {
        return INSTANCE;
    }

    /**
     * Guest activities of the user that accept the intent with the given MIME type. Empty: the
     * server's package service has no query call yet.
     */
    public List<ResolveInfo> queryIntentActivities(Intent intent, String resolvedType, int flags,
                                                   int userId) {
        return Collections.emptyList();
    }

    /**
     * The guest provider of the user that serves the authority, or null when none does. Always
     * null: the server's package service has no query call yet.
     */
    public ProviderInfo resolveContentProvider(String authority, int flags, int userId) {
        return null;
    }
}
