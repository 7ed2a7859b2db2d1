package com.example.guest;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.IContentProvider;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.multi.appspace.runtime.client.ipc.ActivityManagerClient;
import com.multi.appspace.runtime.client.ipc.IpcClient;

/** The guest app's provider (guest.apk's manifest names it): one row. */
public class GuestProvider extends ContentProvider {
    static final String AUTHORITY = "com.example.guest.provider";
    public static String row;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "name"});
        cursor.addRow(new Object[]{1, "the guest's row"});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Reads this app's provider and logs its row, through the activity manager client as the
     * content hook gets a guest's provider.
     */
    static void readRow(Context context) {
        try {
            IContentProvider provider = (IContentProvider) ActivityManagerClient.getInstance()
                    .acquireProviderClient2(0, IpcClient.get().resolveContentProvider(AUTHORITY, 0, 0));
            try (Cursor cursor = provider.query(context.getAttributionSource(), Uri.parse("content://" + AUTHORITY), null, null, null)) {
                cursor.moveToFirst();
                row = cursor.getInt(0) + " " + cursor.getString(1);
            }
        } catch (RemoteException e) {
            row = e.toString();
        }
        Log.i("GuestProvider", "Guest provider row: " + row);
    }
}
