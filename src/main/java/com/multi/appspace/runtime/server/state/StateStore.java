package com.multi.appspace.runtime.server.state;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.multi.appspace.runtime.os.RuntimePaths;
import com.multi.appspace.runtime.remote.InstalledPackage;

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

    /**
     * Returns every installed guest package with its splits and the users it is installed for;
     * lib_path comes back as libPath, depend_system as dependSystem.
     */
    public List<InstalledPackage> loadPackages() {
        List<InstalledPackage> packages = new ArrayList<>();
        StateDatabaseHelper helper = openHelper();
        try {
            SQLiteDatabase database = helper.getReadableDatabase();
            Cursor cursor = database.query("packages",
                    new String[]{"package_name", "apk_path", "lib_path", "depend_system", "app_id"},
                    null, null, null, null, "package_name");
            try {
                while (cursor.moveToNext()) {
                    InstalledPackage pkg = new InstalledPackage();
                    pkg.packageName = cursor.getString(0);
                    pkg.apkPath = cursor.getString(1);
                    pkg.libPath = cursor.isNull(2) ? null : cursor.getString(2);
                    pkg.dependSystem = cursor.getInt(3) != 0;
                    pkg.appId = cursor.getInt(4);
                    List<String> splits = queryStrings(database, "SELECT split_path FROM package_splits"
                            + " WHERE package_name = ? ORDER BY split_index", pkg.packageName);
                    pkg.splits = splits.isEmpty() ? null : splits.toArray(new String[0]);
                    List<String> users = queryStrings(database, "SELECT user_id FROM package_user_states"
                            + " WHERE package_name = ? AND installed = 1 ORDER BY user_id", pkg.packageName);
                    pkg.installedUsers = new int[users.size()];
                    for (int i = 0; i < users.size(); i++) {
                        pkg.installedUsers[i] = Integer.parseInt(users.get(i));
                    }
                    packages.add(pkg);
                }
            } finally {
                cursor.close();
            }
        } finally {
            helper.close();
        }
        return packages;
    }

    /**
     * Records an installed package in one transaction, replacing its earlier record but keeping
     * its first install time. A package keeps the app id it was given; a new one gets the next id
     * of the allocator, which is written back to {@code pkg.appId}.
     */
    public void savePackage(InstalledPackage pkg, long installTime) {
        StateDatabaseHelper helper = openHelper();
        try {
            SQLiteDatabase database = helper.getWritableDatabase();
            database.beginTransaction();
            try {
                List<String> appIds = queryStrings(database,
                        "SELECT app_id FROM uid_allocations WHERE shared_user_key = ?", pkg.packageName);
                if (appIds.isEmpty()) {
                    List<String> last = queryStrings(database,
                            "SELECT last_allocated_uid FROM uid_allocator WHERE singleton_id = 1");
                    pkg.appId = (last.isEmpty() ? 10000 : Integer.parseInt(last.get(0))) + 1;
                    ContentValues allocator = new ContentValues();
                    allocator.put("singleton_id", 1);
                    allocator.put("last_allocated_uid", pkg.appId);
                    database.insertWithOnConflict("uid_allocator", null, allocator,
                            SQLiteDatabase.CONFLICT_REPLACE);
                    ContentValues allocation = new ContentValues();
                    allocation.put("shared_user_key", pkg.packageName);
                    allocation.put("app_id", pkg.appId);
                    database.insertOrThrow("uid_allocations", null, allocation);
                } else {
                    pkg.appId = Integer.parseInt(appIds.get(0));
                }
                List<String> firstInstall = queryStrings(database,
                        "SELECT first_install_time FROM packages WHERE package_name = ?", pkg.packageName);
                // Deleting the old row removes its split and user-state rows through CASCADE.
                database.delete("packages", "package_name = ?", new String[]{pkg.packageName});
                ContentValues values = new ContentValues();
                values.put("package_name", pkg.packageName);
                values.put("apk_path", pkg.apkPath);
                values.put("lib_path", pkg.libPath);
                values.put("depend_system", pkg.dependSystem ? 1 : 0);
                values.put("skip_dex_opt", 0);
                values.put("app_id", pkg.appId);
                values.put("first_install_time",
                        firstInstall.isEmpty() ? installTime : Long.parseLong(firstInstall.get(0)));
                values.put("last_update_time", installTime);
                database.insertOrThrow("packages", null, values);
                String[] splits = pkg.splits != null ? pkg.splits : new String[0];
                for (int index = 0; index < splits.length; index++) {
                    ContentValues split = new ContentValues();
                    split.put("package_name", pkg.packageName);
                    split.put("split_index", index);
                    split.put("split_path", splits[index]);
                    database.insertOrThrow("package_splits", null, split);
                }
                for (int userId : pkg.getInstalledUsers()) {
                    ContentValues state = new ContentValues();
                    state.put("package_name", pkg.packageName);
                    state.put("user_id", userId);
                    state.put("launched", 0);
                    state.put("hidden", 0);
                    state.put("installed", 1);
                    database.insertOrThrow("package_user_states", null, state);
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } finally {
            helper.close();
        }
    }

    /** Removes a package's record and frees its app id; its splits and user states go with it. */
    public void removePackage(String packageName) {
        StateDatabaseHelper helper = openHelper();
        try {
            SQLiteDatabase database = helper.getWritableDatabase();
            database.beginTransaction();
            try {
                database.delete("packages", "package_name = ?", new String[]{packageName});
                database.delete("uid_allocations", "shared_user_key = ?", new String[]{packageName});
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } finally {
            helper.close();
        }
    }

    private static List<String> queryStrings(SQLiteDatabase database, String sql, String... args) {
        List<String> values = new ArrayList<>();
        Cursor cursor = database.rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return values;
    }

    private StateDatabaseHelper openHelper() {
        return new StateDatabaseHelper(context, RuntimePaths.stateDatabaseFile());
    }

    // Accounts: the accounts tables, read and written as the account service's AccountRecords.

    /**
     * Returns every account with its auth tokens and user data. AccountRecord's fields hold the
     * columns as LegacyStateReader maps them: packageName the previous name, displayName the
     * password, lastSyncTime the last authentication, userData the auth tokens and visibility the
     * user data (where the visibility entries are kept too).
     */
    public List<com.multi.appspace.runtime.server.accounts.AccountRecord> loadAccounts() {
        List<com.multi.appspace.runtime.server.accounts.AccountRecord> records = new ArrayList<>();
        StateDatabaseHelper helper = openHelper();
        try {
            SQLiteDatabase database = helper.getReadableDatabase();
            Cursor cursor = database.query("accounts", new String[]{"account_id", "user_id", "name",
                            "previous_name", "account_type", "password_value", "last_authenticated_time"},
                    null, null, null, null, "account_id");
            try {
                while (cursor.moveToNext()) {
                    com.multi.appspace.runtime.server.accounts.AccountRecord record
                            = new com.multi.appspace.runtime.server.accounts.AccountRecord(cursor.getInt(1),
                            new android.accounts.Account(cursor.getString(2), cursor.getString(4)));
                    record.packageName = cursor.getString(3);
                    record.displayName = cursor.getString(5);
                    record.lastSyncTime = cursor.getLong(6);
                    String accountId = cursor.getString(0);
                    readPairs(database, "SELECT token_type, token_value FROM account_auth_tokens"
                            + " WHERE account_id = ?", accountId, record.userData);
                    readPairs(database, "SELECT data_key, data_value FROM account_user_data"
                            + " WHERE account_id = ?", accountId, record.visibility);
                    records.add(record);
                }
            } finally {
                cursor.close();
            }
        } finally {
            helper.close();
        }
        return records;
    }

    /** Writes an account in one transaction, replacing the record of the same user, name and type. */
    public void saveAccount(com.multi.appspace.runtime.server.accounts.AccountRecord record) {
        StateDatabaseHelper helper = openHelper();
        try {
            SQLiteDatabase database = helper.getWritableDatabase();
            database.beginTransaction();
            try {
                // Deleting the old row removes its token and user-data rows through CASCADE.
                deleteAccount(database, record.userId, record.name, record.type);
                ContentValues values = new ContentValues();
                values.put("user_id", record.userId);
                values.put("name", record.name);
                values.put("previous_name", record.packageName);
                values.put("account_type", record.type);
                values.put("password_value", record.displayName);
                values.put("last_authenticated_time", record.lastSyncTime);
                long accountId = database.insertOrThrow("accounts", null, values);
                writePairs(database, "account_auth_tokens", "token_type", "token_value", accountId, record.userData);
                writePairs(database, "account_user_data", "data_key", "data_value", accountId, record.visibility);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } finally {
            helper.close();
        }
    }

    /** Removes an account with its auth tokens and user data. */
    public void removeAccount(int userId, String name, String type) {
        StateDatabaseHelper helper = openHelper();
        try {
            deleteAccount(helper.getWritableDatabase(), userId, name, type);
        } finally {
            helper.close();
        }
    }

    private static void deleteAccount(SQLiteDatabase database, int userId, String name, String type) {
        database.delete("accounts", "user_id = ? AND name = ? AND account_type = ?",
                new String[]{String.valueOf(userId), name, type});
    }

    private static void readPairs(SQLiteDatabase database, String sql, String accountId, java.util.Map<String, String> out) {
        Cursor cursor = database.rawQuery(sql, new String[]{accountId});
        try {
            while (cursor.moveToNext()) {
                out.put(cursor.getString(0), cursor.getString(1));
            }
        } finally {
            cursor.close();
        }
    }

    private static void writePairs(SQLiteDatabase database, String table, String keyColumn, String valueColumn,
                                   long accountId, java.util.Map<String, String> pairs) {
        for (java.util.Map.Entry<String, String> pair : pairs.entrySet()) {
            ContentValues values = new ContentValues();
            values.put("account_id", accountId);
            values.put(keyColumn, pair.getKey());
            values.put(valueColumn, pair.getValue());
            database.insertOrThrow(table, null, values);
        }
    }
}
