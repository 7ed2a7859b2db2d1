/*
 * Reads and writes the key/value rows of the runtime_meta table and defines the keys, bootstrap
 * states and flag bits that migration code stores there. Values are kept as text: getMetaInt and
 * getMetaLong parse them with a fallback. isBootstrapReady combines the bootstrap state with the
 * stored processed mask.
 */
package com.multi.appspace.runtime.server.state;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public final class MigrationState {
    public static final String KEY_BOOTSTRAP_STATE = "bootstrap_state";
    public static final String KEY_MIGRATION_BUILD_VERSION_CODE = "migration_build_version_code";
    public static final String KEY_MIGRATION_BUILD_VERSION_NAME = "migration_build_version_name";
    public static final String KEY_LEGACY_SOURCE_CONTRACT = "legacy_source_contract";
    public static final String KEY_LEGACY_SOURCE_FINGERPRINT = "legacy_source_fingerprint";
    public static final String KEY_LEGACY_PROCESSED_MASK = "legacy_processed_mask";
    public static final String KEY_LEGACY_UID_SOURCE = "legacy_uid_source";
    public static final String KEY_LEGACY_JOB_SKIPPED_COUNT = "legacy_job_skipped_count";
    public static final String KEY_MIGRATION_COMPLETED_AT = "migration_completed_at";
    public static final String KEY_ACCOUNT_LAST_CHANGE_TIME = "account_last_change_time";
    public static final String KEY_LEGACY_ARCHIVE_COMPLETE = "legacy_archive_complete";
    public static final String KEY_MIGRATION_FAILURE = "migration_failure";
    public static final String KEY_MIGRATION_FAILURE_MESSAGE = "migration_failure_message";

    public static final String STATE_MIGRATING = "MIGRATING";
    public static final String STATE_READY_LEGACY = "READY_LEGACY";
    public static final String STATE_READY_FRESH = "READY_FRESH";
    public static final String STATE_FAILED = "FAILED";

    /**
     * Seven single-bit flags that combine by OR into a mask.
     */
    public static final int MASK_BIT_1 = 1;
    public static final int MASK_BIT_2 = 2;
    public static final int MASK_BIT_4 = 4;
    public static final int MASK_BIT_8 = 8;
    public static final int MASK_BIT_16 = 16;
    public static final int MASK_BIT_32 = 32;
    public static final int MASK_BIT_64 = 64;
    /**
     * All seven bits together: 1+2+4+8+16+32+64 = 127.
     */
    public static final int MASK_ALL = MASK_BIT_1 | MASK_BIT_2 | MASK_BIT_4 | MASK_BIT_8
            | MASK_BIT_16 | MASK_BIT_32 | MASK_BIT_64;

    private MigrationState() {
    }

    /**
     * Returns the value of the first matching row, or null when the key is absent. Because key is
     * the table's primary key, at most one row can match. The cursor is closed even if reading
     * fails.
     */
    public static String queryMeta(SQLiteDatabase database, String key) {
        Cursor cursor = database.query("runtime_meta", new String[]{"value"}, "key = ?",
                new String[]{key}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns fallback when the key is missing or its text is not an int. For example, "42" gives
     * 42, while "abc" or "99999999999" gives fallback.
     */
    public static int getMetaInt(SQLiteDatabase database, String key, int fallback) {
        String value = queryMeta(database, key);
        if (value == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    public static long getMetaLong(SQLiteDatabase database, String key, long fallback) {
        String value = queryMeta(database, key);
        if (value == null) {
            return fallback;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    /**
     * READY_FRESH is ready on its own. READY_LEGACY is ready only once the stored mask equals 127,
     * so a mask of 63, or a missing mask read as 0, is not ready. Any other state, including
     * MIGRATING and FAILED, returns false.
     */
    public static boolean isBootstrapReady(SQLiteDatabase database) {
        String state = queryMeta(database, KEY_BOOTSTRAP_STATE);
        if (STATE_READY_FRESH.equals(state)) {
            return true;
        }
        return STATE_READY_LEGACY.equals(state)
                && getMetaInt(database, KEY_LEGACY_PROCESSED_MASK, 0) == MASK_ALL;
    }

    // A null value removes the key.
    public static void putMeta(SQLiteDatabase database, String key, String value) {
        if (value == null) {
            database.delete("runtime_meta", "key = ?", new String[]{key});
            return;
        }
        // INSERT OR REPLACE overwrites the row with the same primary key, so writing a key twice
        // keeps only the latest value.
        database.execSQL("INSERT OR REPLACE INTO runtime_meta(key, value) VALUES(?, ?)",
                new Object[]{key, value});
    }
}
