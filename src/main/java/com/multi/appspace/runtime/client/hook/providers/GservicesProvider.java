/*
 * Answers Gservices queries itself in sandboxed mode and forwards all other queries to
 * ProviderHook. In that mode it returns at most one android_id row, built from the space's device
 * info. query first checks the authority, then looks for android_id among the selection arguments,
 * and only then calls resolveDeviceId. resolveDeviceId turns the stored hex id into a positive
 * decimal string.
 */
package com.multi.appspace.runtime.client.hook.providers;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.multi.appspace.runtime.client.HClientImpl;
import com.multi.appspace.runtime.client.hook.base.MethodCall;
import com.multi.appspace.runtime.client.hook.gms.GmsCompat;

import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.util.Arrays;

/*package-local*/
class GservicesProvider extends ProviderHook {

    private static final String TAG = "VAGServicesProvider";
    private static final String GSERVICES_AUTHORITY = "com.google.android.gsf.gservices";
    private static final String ANDROID_ID_KEY = "android_id";
    /**
     * Equals 2^63 - 1, so the masked id always fits in a non-negative long.
     */
    private static final BigInteger MAX_ID_MASK = BigInteger.ONE.shiftLeft(63).subtract(BigInteger.ONE);

    /*package-local*/
    GservicesProvider(Object base) {
        super(base);
    }

    /**
     * Returns 1 when the client is not bound, has no device info, or the lookup throws. For
     * example, hex ff becomes 255, and 8000000000000000 masks to 0 and so becomes 1.
     */
    private static String resolveDeviceId() {
        String idString = null;
        try {
            if (HClientImpl.get().isBound() && HClientImpl.get().getDeviceInfo() != null) {
                idString = HClientImpl.get().getDeviceInfo().androidId;
            }
        } catch (Throwable ignored) {
        }
        if (TextUtils.isEmpty(idString)) {
            return "1";
        }
        try {
            BigInteger id = new BigInteger(idString, 16).abs().and(MAX_ID_MASK);
            if (id.signum() == 0) {
                id = BigInteger.ONE;
            }
            return id.toString(10);
        } catch (Throwable ignored) {
            // Reached when idString is not valid hex. The hash is widened to long before abs, so
            // even Integer.MIN_VALUE gives 2147483648, and adding 1 keeps the result above zero.
            return Long.toString(Math.abs((long) idString.hashCode()) + 1L);
        }
    }

    private static boolean isGservicesUri(Uri uri) {
        return uri != null && GSERVICES_AUTHORITY.equals(uri.getAuthority());
    }

    private static MatrixCursor newSettingsCursor() {
        return new MatrixCursor(new String[]{
                "name",
                "value"
        });
    }

    /**
     * query passes selectionArgs here, so android_id is matched among the selection arguments, not
     * the requested columns; a null array yields false.
     */
    private static boolean hasAndroidIdProjection(String[] projection) {
        if (projection == null) {
            return false;
        }
        for (String column : projection) {
            if (ANDROID_ID_KEY.equals(column)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Cursor query(MethodCall who, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, Bundle extra) throws InvocationTargetException {
        // Gservices queries are logged in every mode, before the sandbox check.
        if (GmsCompat.isLogEnabled() && isGservicesUri(uri)) {
            com.multi.appspace.runtime.helper.utils.SpaceLog.log(TAG, "query uri=%s selection=%s args=%s mode=%s", uri, selection, Arrays.toString(selectionArgs), GmsCompat.getInternalMode());
        }
        if (GmsCompat.isSandboxedMode() && isGservicesUri(uri)) {
            MatrixCursor cursor = newSettingsCursor();
            // When android_id is not among the args, the cursor stays empty instead of falling
            // through to the real provider.
            if (hasAndroidIdProjection(selectionArgs)) {
                Object id = resolveDeviceId();
                cursor.addRow(new Object[]{ANDROID_ID_KEY, id});
                com.multi.appspace.runtime.helper.utils.SpaceLog.log(TAG, "query android_id value=%s mode=%s", id, GmsCompat.getInternalMode());
            } else if (GmsCompat.isLogEnabled()) {
                com.multi.appspace.runtime.helper.utils.SpaceLog.log(TAG, "query synthetic empty uri=%s args=%s mode=%s", uri, Arrays.toString(selectionArgs), GmsCompat.getInternalMode());
            }
            return cursor;
        }
        return super.query(who, uri, projection, selection, selectionArgs, sortOrder, extra);
    }
}
