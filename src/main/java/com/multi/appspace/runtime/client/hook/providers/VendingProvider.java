/*
 * In microG mode, answers queries for the vending settings path under any authority ending in
 * .microg.settings. It returns a single synthetic row, provided at least one requested key passes
 * GmsCompat.isVendingSyncKey. Such keys get 1, the two list keys get an empty string, and all
 * other keys get 0. Queries with no sync key, queries outside microG mode, and queries to other
 * URIs go to ProviderHook.
 */
package com.multi.appspace.runtime.client.hook.providers;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import com.multi.appspace.runtime.client.hook.base.MethodCall;
import com.multi.appspace.runtime.client.hook.gms.GmsCompat;

import java.lang.reflect.InvocationTargetException;

/*package-local*/
class VendingProvider extends ProviderHook {

    private static final String VENDING_AUTHORITY = "vending";
    private static final String LICENSING_KEY = "vending_licensing";
    private static final String LICENSING_FREE_APPS_KEY = "vending_licensing_purchase_free_apps";
    private static final String SPLIT_INSTALL_KEY = "vending_split_install";
    private static final String BILLING_KEY = "vending_billing";
    private static final String ASSET_DELIVERY_KEY = "vending_asset_delivery";
    private static final String DEVICE_SYNC_KEY = "vending_device_sync";
    private static final String APPS_INSTALL_KEY = "vending_apps_install";
    private static final String APPS_INSTALLER_LIST_KEY = "vending_apps_installer_list";
    private static final String PLAY_INTEGRITY_APPS_KEY = "vending_play_integrity_apps";

    /**
     * These keys are reported when the query has no projection, and their order sets the column
     * order of the row.
     */
    private static final String[] ALL_KEYS = {
            LICENSING_KEY,
            LICENSING_FREE_APPS_KEY,
            SPLIT_INSTALL_KEY,
            BILLING_KEY,
            ASSET_DELIVERY_KEY,
            DEVICE_SYNC_KEY,
            APPS_INSTALL_KEY,
            APPS_INSTALLER_LIST_KEY,
            PLAY_INTEGRITY_APPS_KEY
    };

    /*package-local*/
    VendingProvider(Object base) {
        super(base);
    }

    /**
     * Any key not matched by name, including unknown ones, gets 0.
     */
    private static Object defaultValueFor(String key) {
        if (APPS_INSTALLER_LIST_KEY.equals(key) || PLAY_INTEGRITY_APPS_KEY.equals(key)) {
            return "";
        }
        return 0;
    }

    /**
     * Both the authority suffix and the last path segment must match. For example, a uri with
     * authority x.microg.settings whose path ends in /vending qualifies.
     */
    private static boolean isVendingUri(Uri uri) {
        return uri != null
                && uri.getAuthority() != null
                && uri.getAuthority().endsWith(".microg.settings")
                && VENDING_AUTHORITY.equals(uri.getLastPathSegment());
    }

    @Override
    public Cursor query(MethodCall who, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, Bundle extra) throws InvocationTargetException {
        if (isVendingUri(uri) && GmsCompat.isMicrogMode()) {
            // Each projected name is treated as a settings key, so the row always has exactly one
            // value per column.
            String[] keys = projection != null && projection.length > 0 ? projection : ALL_KEYS;
            Object[] values = new Object[keys.length];
            boolean hasSyncTarget = false;
            for (int i = 0; i < keys.length; i++) {
                String key = keys[i];
                // For example, take projection {vending_billing, vending_apps_installer_list}. If
                // isVendingSyncKey accepts the first key, the row is 1 and an empty string.
                // Otherwise no row is built and the query falls through.
                if (GmsCompat.isVendingSyncKey(key)) {
                    hasSyncTarget = true;
                    values[i] = 1;
                } else {
                    values[i] = defaultValueFor(key);
                }
            }
            // Without any sync key, the computed values are discarded and the real provider is
            // queried.
            if (hasSyncTarget) {
                MatrixCursor cursor = new MatrixCursor(keys);
                cursor.addRow(values);
                GmsCompat.logMicrogVendingSettings(String.valueOf(uri), keys, values);
                return cursor;
            }
        }
        return super.query(who, uri, projection, selection, selectionArgs, sortOrder, extra);
    }
}
