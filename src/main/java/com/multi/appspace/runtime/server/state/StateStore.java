package com.multi.appspace.runtime.server.state;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.multi.appspace.runtime.os.RuntimePaths;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes runtime state held in the SQLite state database. Every call opens its own
 * database helper and closes it before returning.
 */
public final class StateStore {
    private final Context context;

    public StateStore(Context context) {
        this.context = context;
    }

    /** Returns every virtual_storage row; the path column comes back as volumeUuid. */
    public List<LegacySnapshot.StorageProfile> loadVirtualStorage() {
        List<LegacySnapshot.StorageProfile> profiles = new ArrayList<>();
        StateDatabaseHelper helper = openHelper();
        try {
            SQLiteDatabase database = helper.getReadableDatabase();
            Cursor cursor = database.query("virtual_storage",
                    new String[]{"user_id", "package_name", "enabled", "path"},
                    null, null, null, null, "user_id, package_name");
            try {
                while (cursor.moveToNext()) {
                    LegacySnapshot.StorageProfile profile = new LegacySnapshot.StorageProfile();
                    profile.userId = cursor.getInt(0);
                    profile.packageName = cursor.getString(1);
                    profile.enabled = cursor.getInt(2) != 0;
                    profile.volumeUuid = cursor.isNull(3) ? null : cursor.getString(3);
                    profiles.add(profile);
                }
            } finally {
                cursor.close();
            }
        } finally {
            helper.close();
        }
        return profiles;
    }

    /**
     * Replaces all virtual_storage rows with the given profiles in one transaction, so a failed
     * insert leaves the previous rows in place.
     */
    public void saveVirtualStorage(List<LegacySnapshot.StorageProfile> profiles) {
        StateDatabaseHelper helper = openHelper();
        try {
            SQLiteDatabase database = helper.getWritableDatabase();
            database.beginTransaction();
            try {
                database.delete("virtual_storage", null, null);
                for (LegacySnapshot.StorageProfile profile : profiles) {
                    ContentValues values = new ContentValues();
                    values.put("user_id", profile.userId);
                    values.put("package_name", profile.packageName);
                    values.put("enabled", profile.enabled ? 1 : 0);
                    if (profile.volumeUuid == null) {
                        values.putNull("path");
                    } else {
                        values.put("path", profile.volumeUuid);
                    }
                    database.insertOrThrow("virtual_storage", null, values);
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } finally {
            helper.close();
        }
    }

    private StateDatabaseHelper openHelper() {
        return new StateDatabaseHelper(context, RuntimePaths.stateDatabaseFile());
    }
}
