/*
 * Rewrites file paths in MediaStore traffic. Inserts into the audio, video and image collections
 * have their DATA path passed through NativeEngine.redirectPath before the real provider sees
 * them. Every query result is wrapped in DataPathCursor for the same column.
 */
package com.multi.appspace.runtime.client.hook.providers;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.multi.appspace.runtime.client.NativeEngine;
import com.multi.appspace.runtime.client.hook.base.MethodCall;

import java.lang.reflect.InvocationTargetException;

/*package-local*/
class MediaStoreProvider extends ProviderHook {

    private static final String DATA_COLUMN = MediaStore.MediaColumns.DATA;

    /*package-local*/
    MediaStoreProvider(Object base) {
        super(base);
    }

    @Override
    public Uri insert(MethodCall who, Uri uri, ContentValues values) throws InvocationTargetException {
        // This is an exact match against the six collection base URIs. Inserts to an item URI or
        // to any other URI keep their path.
        if (MediaStore.Audio.Media.INTERNAL_CONTENT_URI.equals(uri)
                || MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.equals(uri)
                || MediaStore.Video.Media.INTERNAL_CONTENT_URI.equals(uri)
                || MediaStore.Video.Media.EXTERNAL_CONTENT_URI.equals(uri)
                || MediaStore.Images.Media.INTERNAL_CONTENT_URI.equals(uri)
                || MediaStore.Images.Media.EXTERNAL_CONTENT_URI.equals(uri)
        ) {
            // For these URIs values is assumed non-null. A missing or non-String DATA value is
            // left untouched.
            Object data = values.get(DATA_COLUMN);
            if (data instanceof String) {
                data = NativeEngine.redirectPath((String) data);
                values.put(DATA_COLUMN, (String) data);
            }
        }
        return super.insert(who, uri, values);
    }

    @Override
    public Cursor query(MethodCall who, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, Bundle extra) throws InvocationTargetException {
        // The base query always runs first, and its result is handed to DataPathCursor with the
        // DATA column name, whatever the URI.
        Cursor cursor = super.query(who, uri, projection, selection, selectionArgs, sortOrder, extra);
        return new DataPathCursor(cursor, DATA_COLUMN);
    }

}
