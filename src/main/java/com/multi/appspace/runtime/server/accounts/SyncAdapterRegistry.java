/*
 * Finds sync adapter services through the package manager and reads each one's sync-adapter XML
 * metadata into a map keyed by "accountType/authority". It also keeps per-user sync state, into
 * which queueSyncRequest files one-shot or periodic requests. queueSyncRequest stores nothing
 * unless discoverSyncAdapters has already found an adapter for the request's account type and
 * authority and that adapter's package is installed; otherwise the request is dropped. The adapter
 * map and the sync-state table are each guarded by synchronizing on that collection.
 */
package com.multi.appspace.runtime.server.accounts;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.content.SyncRequest;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.Xml;

import com.multi.appspace.runtime.server.pm.HAppManagerService;
import com.multi.appspace.runtime.server.pm.HPackageManagerService;

import contentmirror.SyncAdapterTypeFactory;
import contentmirror.SyncAdapterTypeReflector;
import contentmirror.SyncRequestAccessors;
import internalres.ResourceIds;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class SyncAdapterRegistry {
    /**
     * Indexed by userId, then by (account, authority); a user or key absent here reads as -1 in
     * getSyncStatus.
     */
    private final SparseArray<Map<SyncStorage.SyncKey, SyncStorage>> syncStates = new SparseArray<>();
    /**
     * Keyed by account type, "/", then authority, e.g. "com.example/contacts"; a later adapter
     * with the same pair replaces the earlier entry.
     */
    private final Map<String, SyncAdapterEntry> adapters = new HashMap<>();
    private Context context;

    public SyncAdapterRegistry(Context context) {
        this.context = context;
    }

    private void parseSyncAdapters(List<ResolveInfo> resolveInfoList, Map<String, SyncAdapterEntry> out, ServiceMetadataReader metadataReader) {
        for (ResolveInfo resolveInfo : resolveInfoList) {
            // Services without readable SyncAdapter metadata are skipped.
            XmlPullParser parser = metadataReader.openXmlMetadata(context, resolveInfo.serviceInfo, "android.content.SyncAdapter");
            if (parser == null) continue;

            try {
                AttributeSet attributeSet = Xml.asAttributeSet(parser);
                int type;
                // Advances to the first start tag, or to the end of the document, so the root
                // element's name can be checked.
                while ((type = parser.next()) != XmlPullParser.END_DOCUMENT &&
                        type != XmlPullParser.START_TAG) {
                    // Empty loop
                }

                // Only a root element named sync-adapter is parsed; any other root, or a document
                // with no tag, skips this service.
                if (!"sync-adapter".equals(parser.getName())) continue;

                SyncAdapterType adapterType = this.parseSyncAdapterType(metadataReader.getResources(context, resolveInfo.serviceInfo.applicationInfo), attributeSet);
                if (adapterType == null) continue;

                out.put(adapterType.accountType + "/" + adapterType.authority, new SyncAdapterEntry(adapterType, resolveInfo.serviceInfo));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private boolean isSyncAdapterInstalled(int userId, Account account, String authority) {
        synchronized (adapters) {
            SyncAdapterEntry adapterEntry = adapters.get(account.type + "/" + authority);
            return (adapterEntry != null && HAppManagerService.get().isAppInstalled(adapterEntry.serviceInfo.packageName));
        }
    }

    private SyncAdapterType parseSyncAdapterType(Resources sourceRes, AttributeSet attrs) {
        TypedArray attributes = sourceRes.obtainAttributes(attrs, ResourceIds.StyleableIds.SyncAdapter.get());
        try {
            String authority = attributes.getString(ResourceIds.StyleableIds.SyncAdapter_contentAuthority.get());
            String accountType = attributes.getString(ResourceIds.StyleableIds.SyncAdapter_accountType.get());
            // Both authority and account type are required, since together they form the adapter's
            // map key.
            if ((authority == null || accountType == null)) {
                attributes.recycle();
                return null;
            }

            // userVisible and supportsUploading default to true when absent; the others to false.
            boolean userVisible = attributes.getBoolean(ResourceIds.StyleableIds.SyncAdapter_userVisible.get(), true);
            boolean supportsUploading = attributes.getBoolean(ResourceIds.StyleableIds.SyncAdapter_supportsUploading.get(), true);
            boolean isAlwaysSyncable = attributes.getBoolean(ResourceIds.StyleableIds.SyncAdapter_isAlwaysSyncable.get(), false);
            boolean allowParallelSyncs = attributes.getBoolean(ResourceIds.StyleableIds.SyncAdapter_allowParallelSyncs.get(), false);
            String settingsActivity = attributes.getString(ResourceIds.StyleableIds.SyncAdapter_settingsActivity.get());
            SyncAdapterType adapterType;
            // Uses the constructor that takes an eighth argument, passed as null, when the
            // reflective lookup found it, and the seven-argument one otherwise.
            if (SyncAdapterTypeReflector.ctor != null) {
                adapterType = SyncAdapterTypeReflector.ctor.newInstance(authority, accountType, userVisible, supportsUploading, isAlwaysSyncable, allowParallelSyncs, settingsActivity, null);
            } else {
                adapterType = SyncAdapterTypeFactory.ctor.newInstance(authority, accountType, userVisible, supportsUploading, isAlwaysSyncable, allowParallelSyncs, settingsActivity);
            }
            attributes.recycle();
            return adapterType;
        } catch (Throwable t) {
            // Any failure, including one from the reflective constructor, yields null, which
            // parseSyncAdapters treats as no adapter.
            t.printStackTrace();
            return null;
        }
    }

    public int getSyncStatus(Account account, String authority, int userId) {
        SyncStorage.SyncKey syncKey = new SyncStorage.SyncKey(account, authority);
        synchronized (syncStates) {
            Map<SyncStorage.SyncKey, SyncStorage> accountStates = syncStates.get(userId);
            if (accountStates == null) return -1;

            SyncStorage syncStorage = accountStates.get(syncKey);
            // -1 means no state is recorded for this user, account and authority.
            return (syncStorage != null ? syncStorage.syncable : -1);
        }
    }

    public void discoverSyncAdapters(String packageName) {
        Intent intent = new Intent("android.content.SyncAdapter");
        // A null package name queries every package; otherwise only that package's services are
        // scanned and merged into the existing map.
        if (packageName != null) intent.setPackage(packageName);

        List<ResolveInfo> resolveInfoList = HPackageManagerService.get().queryIntentServices(intent, null, PackageManager.GET_META_DATA, 0);
        ServiceMetadataReader metadataReader = new ServiceMetadataReader();
        synchronized (adapters) {
            parseSyncAdapters(resolveInfoList, adapters, metadataReader);
        }
    }

    public void queueSyncRequest(SyncRequest request, int userId) {
        Account account = SyncRequestAccessors.mAccountToSync.get(request);
        String authority = SyncRequestAccessors.mAuthority.get(request);
        Bundle extras = SyncRequestAccessors.mExtras.get(request);
        boolean periodic = SyncRequestAccessors.mIsPeriodic.get(request);
        long pollFrequency = SyncRequestAccessors.mSyncRunTimeSecs.get(request);

        // Requests with no discovered adapter for their account type and authority, or whose
        // adapter package is not installed, are dropped.
        if (!this.isSyncAdapterInstalled(userId, account, authority)) return;

        SyncStorage.SyncKey key = new SyncStorage.SyncKey(account, authority);
        SyncStorage.SyncExtras syncExtras = new SyncStorage.SyncExtras(extras);
        synchronized (syncStates) {
            // The status is read before the state is created below, which is what lets a first
            // request see -1; the nested lock on syncStates is reentrant.
            int status = getSyncStatus(account, authority, userId);
            Map<SyncStorage.SyncKey, SyncStorage> accountStates = syncStates.get(userId);
            if (accountStates == null) {
                accountStates = new HashMap<>();
                syncStates.put(userId, accountStates);
            }

            SyncStorage syncState = accountStates.get(key);
            if (syncState == null) {
                syncState = new SyncStorage(userId, account, authority);
                accountStates.put(key, syncState);
            }

            // A negative status queues an extra request with initialize=true ahead of the real
            // one, so the first one-shot request for a key leaves two pending entries.
            if (status < 0) {
                Bundle initExtras = new Bundle();
                initExtras.putBoolean("initialize", true);
                syncState.pendingRequests.add(new SyncStorage.SyncExtras(initExtras));
            }

            // Periodic requests are stored by their extras with the run interval in seconds;
            // one-shot requests are appended to the pending list.
            if (periodic) {
                SyncStorage.PeriodicSync periodicSync = new SyncStorage.PeriodicSync(pollFrequency);
                syncState.periodicSyncs.put(syncExtras, periodicSync);
            } else {
                syncState.pendingRequests.add(syncExtras);
            }
        }
    }

    /**
     * Pairs the parsed adapter description with the service that declared it;
     * isSyncAdapterInstalled checks that service's package name.
     */
    private class SyncAdapterEntry {
        SyncAdapterType adapterType;
        ServiceInfo serviceInfo;

        SyncAdapterEntry(SyncAdapterType adapterType, ServiceInfo serviceInfo) {
            this.adapterType = adapterType;
            this.serviceInfo = serviceInfo;
        }
    }
}
