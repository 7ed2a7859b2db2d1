package com.multi.appspace.runtime.server.state;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.multi.appspace.runtime.os.RuntimePaths;
import com.multi.appspace.runtime.remote.DeviceInfo;
import com.multi.appspace.runtime.remote.InstalledPackage;
import com.multi.appspace.runtime.remote.vloc.Cell;
import com.multi.appspace.runtime.remote.vloc.Location;
import com.multi.appspace.runtime.server.location.HyperLocationService;

import java.util.ArrayList;
import java.util.Arrays;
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

    // Location (virtual-loc) and device identity (device)

    /** The location setting of a scope (0 global, 1 a user's package), or null when none is kept. */
    public HyperLocationService.LocationSetting loadLocation(int scope, int userId, String packageName) {
        StateDatabaseHelper helper = openHelper();
        try {
            SQLiteDatabase database = helper.getReadableDatabase();
            Cursor cursor = database.rawQuery("SELECT profile_id, mode, latitude, longitude, altitude,"
                    + " accuracy, bearing, speed FROM location_profiles WHERE scope_type = ? AND user_id = ?"
                    + " AND package_name = ?", new String[]{String.valueOf(scope), String.valueOf(userId), packageName});
            HyperLocationService.LocationSetting setting = new HyperLocationService.LocationSetting();
            String profileId;
            try {
                if (!cursor.moveToFirst()) {
                    return null;
                }
                profileId = cursor.getString(0);
                setting.mode = cursor.getInt(1);
                if (!cursor.isNull(2)) {
                    setting.location = new Location();
                    setting.location.latitude = cursor.getDouble(2);
                    setting.location.longitude = cursor.getDouble(3);
                    setting.location.altitude = cursor.getDouble(4);
                    setting.location.accuracy = cursor.getFloat(5);
                    setting.location.bearing = cursor.getFloat(6);
                    setting.location.speed = cursor.getFloat(7);
                }
            } finally {
                cursor.close();
            }
            cursor = database.rawQuery("SELECT cell_group, type, mcc, mnc, psc, lac, cid, base_station_id,"
                    + " system_id, network_id FROM location_cells WHERE profile_id = ?"
                    + " ORDER BY cell_group, cell_index", new String[]{profileId});
            try {
                while (cursor.moveToNext()) {
                    Cell cell = new Cell();
                    cell.type = cursor.getInt(1);
                    cell.mcc = cursor.getInt(2);
                    cell.mnc = cursor.getInt(3);
                    cell.psc = cursor.getInt(4);
                    cell.lac = cursor.getInt(5);
                    cell.cid = cursor.getInt(6);
                    cell.baseStationId = cursor.getInt(7);
                    cell.systemId = cursor.getInt(8);
                    cell.networkId = cursor.getInt(9);
                    int group = cursor.getInt(0);
                    if (group == 0) {
                        setting.cell = cell;
                    } else {
                        (group == 1 ? setting.allCells : setting.neighboringCells).add(cell);
                    }
                }
            } finally {
                cursor.close();
            }
            return setting;
        } finally {
            helper.close();
        }
    }

    /**
     * Replaces the scope's location setting in one transaction: its cell (group 0), all cells (1)
     * and neighboring cells (2) go in location_cells in list order, as the legacy import writes them.
     */
    public void saveLocation(int scope, int userId, String packageName,
                             HyperLocationService.LocationSetting setting) {
        StateDatabaseHelper helper = openHelper();
        try {
            SQLiteDatabase database = helper.getWritableDatabase();
            database.beginTransaction();
            try {
                // Deleting the old row removes its cells through CASCADE.
                database.delete("location_profiles", "scope_type = ? AND user_id = ? AND package_name = ?",
                        new String[]{String.valueOf(scope), String.valueOf(userId), packageName});
                ContentValues values = new ContentValues();
                values.put("scope_type", scope);
                values.put("user_id", userId);
                values.put("package_name", packageName);
                values.put("mode", setting.mode);
                if (setting.location != null) {
                    values.put("latitude", setting.location.latitude);
                    values.put("longitude", setting.location.longitude);
                    values.put("altitude", setting.location.altitude);
                    values.put("accuracy", setting.location.accuracy);
                    values.put("bearing", setting.location.bearing);
                    values.put("speed", setting.location.speed);
                }
                long profileId = database.insertOrThrow("location_profiles", null, values);
                List<Cell> primary = new ArrayList<>();
                if (setting.cell != null) {
                    primary.add(setting.cell);
                }
                List<List<Cell>> groups = Arrays.asList(primary, setting.allCells, setting.neighboringCells);
                for (int group = 0; group < groups.size(); group++) {
                    List<Cell> cells = groups.get(group) != null ? groups.get(group) : new ArrayList<>();
                    for (int index = 0; index < cells.size(); index++) {
                        Cell cell = cells.get(index);
                        ContentValues row = new ContentValues();
                        row.put("profile_id", profileId);
                        row.put("cell_group", group);
                        row.put("cell_index", index);
                        row.put("type", cell.type);
                        row.put("mcc", cell.mcc);
                        row.put("mnc", cell.mnc);
                        row.put("psc", cell.psc);
                        row.put("lac", cell.lac);
                        row.put("cid", cell.cid);
                        row.put("base_station_id", cell.baseStationId);
                        row.put("system_id", cell.systemId);
                        row.put("network_id", cell.networkId);
                        database.insertOrThrow("location_cells", null, row);
                    }
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } finally {
            helper.close();
        }
    }

    /** The user's device_profiles row, or null when none is kept. */
    public DeviceInfo loadDeviceInfo(int userId) {
        StateDatabaseHelper helper = openHelper();
        try {
            Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT device_id, android_id, wifi_mac,"
                    + " bluetooth_mac, icc_id, serial_value, gms_ad_id FROM device_profiles WHERE user_id = ?",
                    new String[]{String.valueOf(userId)});
            try {
                if (!cursor.moveToFirst()) {
                    return null;
                }
                DeviceInfo info = new DeviceInfo();
                info.deviceId = cursor.getString(0);
                info.androidId = cursor.getString(1);
                info.wifiMac = cursor.getString(2);
                info.bluetoothMac = cursor.getString(3);
                info.iccId = cursor.getString(4);
                info.serial = cursor.getString(5);
                info.gmsAdId = cursor.getString(6);
                return info;
            } finally {
                cursor.close();
            }
        } finally {
            helper.close();
        }
    }

    /** Keeps the user's device identity in device_profiles, replacing an earlier one. */
    public void saveDeviceInfo(int userId, DeviceInfo info) {
        StateDatabaseHelper helper = openHelper();
        try {
            ContentValues values = new ContentValues();
            values.put("user_id", userId);
            values.put("device_id", info.deviceId);
            values.put("android_id", info.androidId);
            values.put("wifi_mac", info.wifiMac);
            values.put("bluetooth_mac", info.bluetoothMac);
            values.put("icc_id", info.iccId);
            values.put("serial_value", info.serial);
            values.put("gms_ad_id", info.gmsAdId);
            helper.getWritableDatabase().insertWithOnConflict("device_profiles", null, values,
                    SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            helper.close();
        }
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

    // Jobs of the job service ("job").

    /**
     * Returns every job with its extras nodes; vuid comes back as userId, client_job_id as jobId
     * and virtual_job_id as uid.
     */
    public List<LegacySnapshot.JobEntry> loadJobs() {
        List<LegacySnapshot.JobEntry> jobs = new ArrayList<>();
        StateDatabaseHelper helper = openHelper();
        try {
            SQLiteDatabase database = helper.getReadableDatabase();
            Cursor cursor = database.query("jobs", new String[]{"job_row_id", "vuid", "package_name",
                    "client_job_id", "virtual_job_id", "service_name"}, null, null, null, null, "virtual_job_id");
            try {
                while (cursor.moveToNext()) {
                    LegacySnapshot.JobEntry job = new LegacySnapshot.JobEntry();
                    job.userId = cursor.getInt(1);
                    job.packageName = cursor.getString(2);
                    job.jobId = cursor.getInt(3);
                    job.uid = cursor.getInt(4);
                    job.serviceName = cursor.getString(5);
                    Cursor nodes = database.rawQuery("SELECT node_path, parent_path, node_name, array_index,"
                            + " value_type, is_null, int_value, real_value, text_value FROM job_extra_nodes"
                            + " WHERE job_row_id = ?", new String[]{cursor.getString(0)});
                    try {
                        while (nodes.moveToNext()) {
                            LegacySnapshot.JobExtra extra = new LegacySnapshot.JobExtra();
                            extra.path = nodes.getString(0);
                            extra.parentPath = nodes.getString(1);
                            extra.edgeKey = nodes.isNull(2) ? null : nodes.getString(2);
                            extra.arrayIndex = nodes.isNull(3) ? null : nodes.getInt(3);
                            extra.type = nodes.getInt(4);
                            extra.flag = nodes.getInt(5) != 0;
                            extra.longValue = nodes.isNull(6) ? null : nodes.getLong(6);
                            extra.doubleValue = nodes.isNull(7) ? null : nodes.getDouble(7);
                            extra.stringValue = nodes.isNull(8) ? null : nodes.getString(8);
                            job.extras.add(extra);
                        }
                    } finally {
                        nodes.close();
                    }
                    jobs.add(job);
                }
            } finally {
                cursor.close();
            }
        } finally {
            helper.close();
        }
        return jobs;
    }

    /**
     * Records a job in one transaction, replacing the guest's earlier job of the same id but
     * keeping its virtual job id; a new job gets the next virtual job id, which is written back
     * to {@code job.uid}.
     */
    public void saveJob(LegacySnapshot.JobEntry job) {
        StateDatabaseHelper helper = openHelper();
        try {
            SQLiteDatabase database = helper.getWritableDatabase();
            database.beginTransaction();
            try {
                String[] key = {String.valueOf(job.userId), job.packageName, String.valueOf(job.jobId)};
                List<String> known = queryStrings(database, "SELECT virtual_job_id FROM jobs"
                        + " WHERE vuid = ? AND package_name = ? AND client_job_id = ?", key);
                if (known.isEmpty()) {
                    List<String> last = queryStrings(database, "SELECT MAX(virtual_job_id) FROM jobs");
                    job.uid = last.get(0) == null ? 1 : Integer.parseInt(last.get(0)) + 1;
                } else {
                    job.uid = Integer.parseInt(known.get(0));
                }
                // Deleting the old row removes its extras nodes through CASCADE.
                database.delete("jobs", "vuid = ? AND package_name = ? AND client_job_id = ?", key);
                ContentValues values = new ContentValues();
                values.put("vuid", job.userId);
                values.put("package_name", job.packageName);
                values.put("client_job_id", job.jobId);
                values.put("virtual_job_id", job.uid);
                values.put("service_name", job.serviceName);
                long jobRowId = database.insertOrThrow("jobs", null, values);
                for (LegacySnapshot.JobExtra extra : job.extras) {
                    ContentValues node = new ContentValues();
                    node.put("job_row_id", jobRowId);
                    node.put("node_path", extra.path);
                    node.put("parent_path", extra.parentPath);
                    node.put("node_name", extra.edgeKey);
                    node.put("array_index", extra.arrayIndex);
                    node.put("value_type", extra.type);
                    node.put("is_null", extra.flag ? 1 : 0);
                    node.put("int_value", extra.longValue);
                    node.put("real_value", extra.doubleValue);
                    node.put("text_value", extra.stringValue);
                    database.insertOrThrow("job_extra_nodes", null, node);
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } finally {
            helper.close();
        }
    }

    /** Removes a job; its extras nodes go with it. */
    public void removeJob(int virtualJobId) {
        StateDatabaseHelper helper = openHelper();
        try {
            helper.getWritableDatabase().delete("jobs", "virtual_job_id = ?",
                    new String[]{String.valueOf(virtualJobId)});
        } finally {
            helper.close();
        }
    }
}
