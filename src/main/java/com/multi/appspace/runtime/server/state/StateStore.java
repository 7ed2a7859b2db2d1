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
