/*
 * Short-circuits phenotype provider traffic in sandboxed mode. Every call returns Bundle.EMPTY,
 * and queries to the phenotype authority return an empty cursor. Outside sandboxed mode, and for
 * queries to other authorities, requests go to ProviderHook.
 */
package com.multi.appspace.runtime.client.hook.providers;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import com.multi.appspace.runtime.client.hook.base.MethodCall;
import com.multi.appspace.runtime.client.hook.gms.GmsCompat;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

/*package-local*/
class PhenotypeProvider extends ProviderHook {

    private static final String TAG = "VAGmsPhenotypeProvider";
    private static final String PHENOTYPE_AUTHORITY = "com.google.android.gms.phenotype";
    private static final String[] PROJECTION_COLUMNS = {
            "packageName",
            "version",
            "params"
    };

    /*package-local*/
    PhenotypeProvider(Object base) {
        super(base);
    }

    private static boolean isPhenotypeUri(Uri uri) {
        return uri != null && PHENOTYPE_AUTHORITY.equals(uri.getAuthority());
    }

    @Override
    public Bundle call(MethodCall who, String method, String arg, Bundle extras) throws InvocationTargetException {
        // Unlike query, call does not check the authority, so any method and arg gets an empty
        // Bundle in sandboxed mode. Each such call is logged without checking isLogEnabled.
        if (GmsCompat.isSandboxedMode()) {
            com.multi.appspace.runtime.helper.utils.SpaceLog.log(TAG, "call synthetic empty method=%s arg=%s mode=%s", method, arg, GmsCompat.getInternalMode());
            // The same shared constant instance is returned to every caller.
            return Bundle.EMPTY;
        }
        return super.call(who, method, arg, extras);
    }

    @Override
    public Cursor query(MethodCall who, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, Bundle extra) throws InvocationTargetException {
        if (GmsCompat.isSandboxedMode() && isPhenotypeUri(uri)) {
            if (GmsCompat.isLogEnabled()) {
                com.multi.appspace.runtime.helper.utils.SpaceLog.log(TAG,
                        "query synthetic empty uri=%s projection=%s selection=%s args=%s mode=%s",
                        uri, Arrays.toString(projection), selection, Arrays.toString(selectionArgs), GmsCompat.getInternalMode());
            }
            // The caller's projection is echoed as the columns, or packageName, version and params
            // when none is given. The cursor has zero rows.
            return new MatrixCursor(projection == null || projection.length <= 0 ? PROJECTION_COLUMNS : projection);
        }
        return super.query(who, uri, projection, selection, selectionArgs, sortOrder, extra);
    }
}
