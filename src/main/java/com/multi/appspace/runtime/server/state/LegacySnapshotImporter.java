/*
 * Copies a fully read legacy state snapshot into the SQLite state tables. readSnapshot loads the
 * snapshot through a LegacyStateReader. writeSnapshot rejects any snapshot whose version is not
 * MigrationState.MASK_ALL, then calls one insert helper per section in a fixed order and records
 * the snapshot timestamp in runtime_meta. The helpers check required strings with requireNonEmpty
 * and write rows with insertOrThrow, so a missing field or a broken table constraint ends the
 * import with an exception. Parent rows are inserted before their children, and the generated row
 * ids link the children to them.
 */
package com.multi.appspace.runtime.server.state;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class LegacySnapshotImporter implements RuntimeStateBootstrapper.LegacyStateWriter {
    private final LegacyStateReader reader;

    public LegacySnapshotImporter() {
        this.reader = new LegacyStateReader();
    }

    /**
     * Writes the single uid_allocator row and then one uid_allocations row per shared user. The
     * stored allocator is at least 10000 to satisfy the table's CHECK: a legacy value of 9000 is
     * written as 10000, while 12345 stays 12345. A duplicate shared-user name or app id breaks the
     * table's keys, and insertOrThrow then throws.
     */
    private static void insertUidTables(android.database.sqlite.SQLiteDatabase database, LegacySnapshot snapshot) {
        ContentValues allocator = new ContentValues();
        allocator.put("singleton_id", 1);
        allocator.put("last_allocated_uid", Math.max(10000, snapshot.uidAllocator));
        database.insertOrThrow("uid_allocator", null, allocator);
        for (LegacySnapshot.SharedUser sharedUser : snapshot.sharedUsers) {
            requireNonEmpty(sharedUser.sharedUserName, "uid shared_user_key");
            ContentValues values = new ContentValues();
            values.put("shared_user_key", sharedUser.sharedUserName);
            values.put("app_id", sharedUser.appId);
            database.insertOrThrow("uid_allocations", null, values);
        }
    }

    /**
     * Inserts each package row, then its split rows and per-user rows, which reference packages by
     * package_name, so the package row must exist first. This relies on insertUidTables having run
     * already, both for the appId set built here and for the foreign key to uid_allocations.
     */
    private static void insertPackages(android.database.sqlite.SQLiteDatabase database, LegacySnapshot snapshot) {
        // Every package must reference an appId that was allocated in the UID map.
        Set<Integer> validAppIds = new HashSet<>();
        for (LegacySnapshot.SharedUser sharedUser : snapshot.sharedUsers) {
            validAppIds.add(sharedUser.appId);
        }
        for (LegacySnapshot.PackageEntry pkg : snapshot.packages) {
            requireNonEmpty(pkg.packageName, "package name");
            requireNonEmpty(pkg.apkPath, "apk path");
            // The check runs before the insert, so a bad appId fails with the package name in the
            // message rather than as a foreign-key error from packages.app_id.
            if (!validAppIds.contains(pkg.appId)) {
                throw new IllegalStateException("Package appId is absent from legacy UID map: " + pkg.packageName);
            }
            ContentValues values = new ContentValues();
            values.put("package_name", pkg.packageName);
            values.put("apk_path", pkg.apkPath);
            putNullableString(values, "lib_path", pkg.codePath);
            values.put("depend_system", pkg.system ? 1 : 0);
            values.put("skip_dex_opt", pkg.debuggable ? 1 : 0);
            values.put("app_id", pkg.appId);
            values.put("first_install_time", pkg.firstInstallTime);
            values.put("last_update_time", pkg.lastUpdateTime);
            database.insertOrThrow("packages", null, values);

            // split_index is the split's position in the list, so the splits keep their order. For
            // example, paths [a, b] become rows 0 and 1, and the (package_name, split_index) key
            // keeps them distinct.
            for (int index = 0; index < pkg.splitPaths.size(); index++) {
                String splitPath = pkg.splitPaths.get(index);
                requireNonEmpty(splitPath, "split path");
                ContentValues split = new ContentValues();
                split.put("package_name", pkg.packageName);
                split.put("split_index", index);
                split.put("split_path", splitPath);
                database.insertOrThrow("package_splits", null, split);
            }
            for (LegacySnapshot.PackageUserState userState : pkg.userStates) {
                ContentValues row = new ContentValues();
                row.put("package_name", pkg.packageName);
                row.put("user_id", userState.userId);
                row.put("launched", userState.installed ? 1 : 0);
                row.put("hidden", userState.hidden ? 1 : 0);
                row.put("installed", userState.stopped ? 1 : 0);
                database.insertOrThrow("package_user_states", null, row);
            }
        }
    }

    /**
     * Inserts each account, then its auth tokens and user data, keyed by the generated account_id.
     * A second account with the same user, name and type breaks the accounts UNIQUE constraint and
     * throws.
     */
    private static void insertAccounts(android.database.sqlite.SQLiteDatabase database, LegacySnapshot snapshot) {
        for (LegacySnapshot.AccountEntry account : snapshot.accounts) {
            requireNonEmpty(account.name, "account name");
            requireNonEmpty(account.type, "account type");
            ContentValues values = new ContentValues();
            values.put("user_id", account.userId);
            values.put("name", account.name);
            putNullableString(values, "previous_name", account.previousName);
            values.put("account_type", account.type);
            putNullableString(values, "password_value", account.password);
            values.put("last_authenticated_time", account.lastSyncTime);
            // insertOrThrow returns the new row id, which is the AUTOINCREMENT account_id that the
            // child rows need.
            long accountId = database.insertOrThrow("accounts", null, values);
            for (Map.Entry<String, String> entry : account.authTokens.entrySet()) {
                ContentValues token = new ContentValues();
                token.put("account_id", accountId);
                token.put("token_type", entry.getKey());
                // Token values may be null, and the token type is part of the child table's
                // primary key together with account_id.
                putNullableString(token, "token_value", entry.getValue());
                database.insertOrThrow("account_auth_tokens", null, token);
            }
            for (Map.Entry<String, String> entry : account.userData.entrySet()) {
                ContentValues data = new ContentValues();
                data.put("account_id", accountId);
                data.put("data_key", entry.getKey());
                putNullableString(data, "data_value", entry.getValue());
                database.insertOrThrow("account_user_data", null, data);
            }
        }
    }

    /**
     * Inserts each job, then the flattened nodes of its extras tree, keyed by the job's generated
     * job_row_id. A job must be unique both by virtual_job_id and by (vuid, package_name,
     * client_job_id), or insertOrThrow throws.
     */
    private static void insertJobs(android.database.sqlite.SQLiteDatabase database, LegacySnapshot snapshot) {
        for (LegacySnapshot.JobEntry job : snapshot.jobs) {
            requireNonEmpty(job.packageName, "job package name");
            requireNonEmpty(job.serviceName, "job service name");
            ContentValues values = new ContentValues();
            values.put("vuid", job.userId);
            values.put("package_name", job.packageName);
            values.put("client_job_id", job.jobId);
            values.put("virtual_job_id", job.uid);
            values.put("service_name", job.serviceName);
            long jobRowId = database.insertOrThrow("jobs", null, values);
            for (LegacySnapshot.JobExtra extra : job.extras) {
                requireNonEmpty(extra.path, "job extra node path");
                // The root node "$" is the only one allowed without a parent path.
                if (!"$".equals(extra.path)) {
                    requireNonEmpty(extra.parentPath, "job extra parent path");
                }
                ContentValues extraValues = new ContentValues();
                extraValues.put("job_row_id", jobRowId);
                extraValues.put("node_path", extra.path);
                extraValues.put("parent_path", extra.parentPath);
                putNullableString(extraValues, "node_name", extra.edgeKey);
                // The table's CHECK accepts only three shapes: the root "$" with no name and no
                // index, a named node without an index, or an unnamed node with an index of 0 or
                // more.
                if (extra.arrayIndex == null) {
                    extraValues.putNull("array_index");
                } else {
                    extraValues.put("array_index", extra.arrayIndex);
                }
                extraValues.put("value_type", extra.type);
                extraValues.put("is_null", extra.flag ? 1 : 0);
                // A numeric column is left out of the insert when its value is null, so SQLite
                // stores NULL for it.
                if (extra.longValue != null) {
                    extraValues.put("int_value", extra.longValue.longValue());
                }
                if (extra.doubleValue != null) {
                    extraValues.put("real_value", extra.doubleValue.doubleValue());
                }
                putNullableString(extraValues, "text_value", extra.stringValue);
                database.insertOrThrow("job_extra_nodes", null, extraValues);
            }
        }
    }

    /**
     * Writes one device_profiles row per profile. user_id is that table's primary key, so two
     * profiles for the same user make insertOrThrow throw, while every other column may be NULL.
     */
    private static void insertDeviceProfiles(android.database.sqlite.SQLiteDatabase database, LegacySnapshot snapshot) {
        for (LegacySnapshot.DeviceProfile profile : snapshot.deviceProfiles) {
            ContentValues values = new ContentValues();
            values.put("user_id", profile.userId);
            putNullableString(values, "device_id", profile.name);
            putNullableString(values, "android_id", profile.model);
            putNullableString(values, "wifi_mac", profile.brand);
            putNullableString(values, "bluetooth_mac", profile.device);
            putNullableString(values, "icc_id", profile.product);
            putNullableString(values, "serial_value", profile.fingerprint);
            putNullableString(values, "gms_ad_id", profile.serial);
            database.insertOrThrow("device_profiles", null, values);
        }
    }

    /**
     * Writes one virtual_storage row per profile. The package name must be present, and each
     * (user_id, package_name) pair may appear only once.
     */
    private static void insertVirtualStorage(android.database.sqlite.SQLiteDatabase database, LegacySnapshot snapshot) {
        for (LegacySnapshot.StorageProfile storage : snapshot.storageProfiles) {
            requireNonEmpty(storage.packageName, "storage package name");
            ContentValues values = new ContentValues();
            values.put("user_id", storage.userId);
            values.put("package_name", storage.packageName);
            values.put("enabled", storage.enabled ? 1 : 0);
            putNullableString(values, "path", storage.volumeUuid);
            database.insertOrThrow("virtual_storage", null, values);
        }
    }

    /**
     * Inserts each location profile and then its three cell lists under the generated profile_id.
     * The position columns are written only when a position exists; otherwise they stay NULL.
     */
    private static void insertLocationProfiles(android.database.sqlite.SQLiteDatabase database, LegacySnapshot snapshot) {
        for (LegacySnapshot.LocationProfile profile : snapshot.locationProfiles) {
            if (profile.name == null || (profile.userId == 1 && profile.name.length() == 0)) {
                throw new IllegalStateException("Missing legacy location package name");
            }
            ContentValues values = new ContentValues();
            values.put("scope_type", profile.userId);
            values.put("user_id", profile.mode);
            values.put("package_name", profile.name);
            values.put("mode", profile.priority);
            if (profile.position != null) {
                values.put("latitude", Double.valueOf(profile.position.latitude));
                values.put("longitude", Double.valueOf(profile.position.longitude));
                values.put("altitude", Double.valueOf(profile.position.altitude));
                values.put("accuracy", Float.valueOf(profile.position.accuracy));
                values.put("bearing", Float.valueOf(profile.position.bearing));
                values.put("speed", Float.valueOf(profile.position.speed));
            }
            long profileId = database.insertOrThrow("location_profiles", null, values);
            // The groups 0, 1 and 2 match the only cell_group values that the location_cells CHECK
            // accepts.
            insertLocationCells(database, profileId, 0, profile.primaryCells);
            insertLocationCells(database, profileId, 1, profile.neighborCells);
            insertLocationCells(database, profileId, 2, profile.historicalCells);
        }
    }

    /**
     * Writes the cells of one group with cell_index equal to the list position, which keeps
     * (profile_id, cell_group, cell_index) unique. For example, three neighbor cells become
     * indexes 0, 1 and 2 of group 1. An empty list writes nothing.
     */
    private static void insertLocationCells(android.database.sqlite.SQLiteDatabase database, long profileId,
            int cellGroup, List<LegacySnapshot.LocationCell> cells) {
        for (int index = 0; index < cells.size(); index++) {
            LegacySnapshot.LocationCell cell = cells.get(index);
            ContentValues values = new ContentValues();
            values.put("profile_id", profileId);
            values.put("cell_group", cellGroup);
            values.put("cell_index", index);
            values.put("type", cell.signal);
            values.put("mcc", cell.mobileCountryCode);
            values.put("mnc", cell.mobileNetworkCode);
            values.put("psc", cell.primaryScramblingCode);
            values.put("lac", cell.locationAreaCode);
            values.put("cid", cell.cellId);
            values.put("base_station_id", cell.cellType);
            values.put("system_id", cell.rssi);
            values.put("network_id", cell.timingAdvance);
            database.insertOrThrow("location_cells", null, values);
        }
    }

    /**
     * Uses putNull for a null string so the column is still part of the insert and is stored as
     * NULL.
     */
    private static void putNullableString(ContentValues values, String key, String value) {
        if (value == null) {
            values.putNull(key);
        } else {
            values.put(key, value);
        }
    }

    /**
     * Rejects null and the empty string alike, with a message that names the field, such as
     * "Missing legacy apk path".
     */
    private static void requireNonEmpty(String value, String field) {
        if (value == null || value.length() == 0) {
            throw new IllegalStateException("Missing legacy " + field);
        }
    }

    @Override
    public LegacySnapshot readSnapshot(StateInventory inventory) throws Exception {
        return reader.load(inventory);
    }

    /**
     * Imports every section and returns MASK_ALL. The version check comes first, so no row is
     * written for a partial snapshot. The uid tables come before packages because of the appId
     * check and the foreign key. This method opens no transaction itself, so an exception from any
     * helper propagates after the earlier helpers have already issued their inserts.
     */
    @Override
    public int writeSnapshot(android.database.sqlite.SQLiteDatabase database, LegacySnapshot snapshot)
            throws Exception {
        // Only a snapshot in which every legacy section was processed may be imported.
        if (snapshot.version != MigrationState.MASK_ALL) {
            throw new IllegalStateException("Incomplete legacy snapshot: " + snapshot.version);
        }
        insertUidTables(database, snapshot);
        insertPackages(database, snapshot);
        insertAccounts(database, snapshot);
        insertJobs(database, snapshot);
        insertDeviceProfiles(database, snapshot);
        insertVirtualStorage(database, snapshot);
        insertLocationProfiles(database, snapshot);
        // Stores the timestamp as text. MigrationState.getMetaLong parses it back and returns its
        // fallback if parsing fails.
        MigrationState.putMeta(database, MigrationState.KEY_ACCOUNT_LAST_CHANGE_TIME,
                String.valueOf(snapshot.timestamp));
        return MigrationState.MASK_ALL;
    }
}
