package com.multi.appspace.runtime.client.hook.providers;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.multi.appspace.runtime.client.NativeEngine;

/** A cursor whose path column reads as the guest sees it: each redirected path is mapped back. */
public class DataPathCursor extends CursorWrapper {

    private final int pathColumn;

    public DataPathCursor(Cursor cursor, String pathColumnName) {
        super(cursor);
        pathColumn = cursor == null ? -1 : cursor.getColumnIndex(pathColumnName);
    }

    @Override
    public String getString(int columnIndex) {
        String value = super.getString(columnIndex);
        return columnIndex == pathColumn && value != null ? NativeEngine.restorePath(value) : value;
    }
}
