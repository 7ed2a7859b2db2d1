/*
 * Returns an empty cursor for queries to the com.google.settings authority when GmsCompat reports
 * sandboxed mode. Queries to other authorities, and all queries outside sandboxed mode, go to
 * ProviderHook.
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
class GoogleSettingsProvider extends ProviderHook {

    private static final String TAG = "VAGoogleSettingsProvider";
    private static final String SETTINGS_AUTHORITY = "com.google.settings";
    private static final String[] PROJECTION_COLUMNS = {
            "name",
            "value"
    };

    /*package-local*/
    GoogleSettingsProvider(Object base) {
        super(base);
    }

    @Override
    public Cursor query(MethodCall who, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, Bundle extra) throws InvocationTargetException {
        if (GmsCompat.isSandboxedMode() && uri != null && SETTINGS_AUTHORITY.equals(uri.getAuthority())) {
            // Logged on every synthetic query, without the isLogEnabled check that the Chimera and
            // phenotype providers use.
            com.multi.appspace.runtime.helper.utils.SpaceLog.log(TAG,
                    "query synthetic empty uri=%s projection=%s selection=%s args=%s mode=%s",
                    uri, Arrays.toString(projection), selection, Arrays.toString(selectionArgs), GmsCompat.getInternalMode());
            // The caller's columns are kept so that lookups by column name resolve. When
            // projection is null or empty, the columns fall back to name and value. The cursor
            // never has rows.
            return new MatrixCursor(projection == null || projection.length <= 0 ? PROJECTION_COLUMNS : projection);
        }
        return super.query(who, uri, projection, selection, selectionArgs, sortOrder, extra);
    }
}
