/*
 * Answers Chimera provider calls locally when GmsCompat reports sandboxed mode, and otherwise
 * passes them to ProviderHook unchanged. In sandboxed mode, a serviceIntentCall returns an Intent
 * aimed at the GMS package. In the same mode, getType returns one fixed item type and every query
 * returns an empty cursor with four fixed columns. Call methods other than serviceIntentCall still
 * go to the base, even in sandboxed mode.
 */
package com.multi.appspace.runtime.client.hook.providers;

import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import com.multi.appspace.runtime.client.hook.base.MethodCall;
import com.multi.appspace.runtime.client.hook.gms.GmsCompat;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

/*package-local*/
class GmsChimeraProvider extends ProviderHook {

    private static final String TAG = "VAGmsChimeraProvider";
    private static final String SERVICE_INTENT_CALL_METHOD = "serviceIntentCall";
    private static final String SERVICE_ACTION_KEY = "serviceActionBundleKey";
    private static final String SERVICE_RESPONSE_KEY = "serviceResponseIntentKey";
    private static final String GMS_PACKAGE = "com.google.android.gms";
    /**
     * Column names of the empty cursor that query returns in sandboxed mode; no rows are ever
     * added.
     */
    private static final String[] PROJECTION_COLUMNS = {
            "version", "apkPath", "loaderPath", "apkDescStr"
    };

    /*package-local*/
    GmsChimeraProvider(Object base) {
        super(base);
    }

    @Override
    public Bundle call(MethodCall who, String method, String arg, Bundle extras) throws InvocationTargetException {
        if (GmsCompat.isSandboxedMode() && SERVICE_INTENT_CALL_METHOD.equals(method)) {
            // With null extras or no action key the action is null, and the Intent is still built
            // without an action, so the caller gets a response rather than an exception.
            String action = extras != null ? extras.getString(SERVICE_ACTION_KEY) : null;
            Intent requestIntent = new Intent(action);
            // Setting the package limits the Intent to components of the GMS package.
            requestIntent.setPackage(GMS_PACKAGE);
            Bundle response = new Bundle();
            response.putParcelable(SERVICE_RESPONSE_KEY, requestIntent);
            // Logged on every serviceIntentCall, unlike query, which checks isLogEnabled first.
            com.multi.appspace.runtime.helper.utils.SpaceLog.log(TAG, "serviceIntentCall action=%s result=%s mode=%s", action, requestIntent, GmsCompat.getInternalMode());
            return response;
        }
        return super.call(who, method, arg, extras);
    }

    @Override
    public String getType(MethodCall who, Uri uri) throws InvocationTargetException {
        if (GmsCompat.isSandboxedMode()) {
            // Every uri gets the same type here, namely
            // vnd.android.cursor.item/com.google.android.gms.chimera.
            return "vnd.android.cursor.item/" + GMS_PACKAGE + ".chimera";
        }
        return super.getType(who, uri);
    }

    @Override
    public Cursor query(MethodCall who, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, Bundle extra) throws InvocationTargetException {
        if (GmsCompat.isSandboxedMode()) {
            if (GmsCompat.isLogEnabled()) {
                com.multi.appspace.runtime.helper.utils.SpaceLog.log(TAG, "query synthetic empty uri=%s args=%s mode=%s", uri, Arrays.toString(selectionArgs), GmsCompat.getInternalMode());
            }
            // The caller's projection is ignored, so the cursor always has the four
            // PROJECTION_COLUMNS and zero rows.
            return new MatrixCursor(PROJECTION_COLUMNS);
        }
        return super.query(who, uri, projection, selection, selectionArgs, sortOrder, extra);
    }
}
