package com.multi.appspace.runtime.server.state;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class LegacyStateValidator {
    private LegacyStateValidator() {
    }

    public static void verifyMigrated(SQLiteDatabase db, LegacySnapshot snapshot) {
        if (db == null) {
            throw new IllegalArgumentException("db == null");
        }
        SnapshotCounts expected = validate(snapshot);
        verifyIntegrity(db);
        assertRowCount(db, "uid_allocations", expected.uidCount);
        assertRowCount(db, "packages", expected.packageCount);
        assertRowCount(db, "accounts", expected.accountCount);
        assertRowCount(db, "jobs", expected.jobCount);
        assertRowCount(db, "device_profiles", expected.deviceProfileCount);
        assertRowCount(db, "virtual_storage", expected.storageProfileCount);
        assertRowCount(db, "location_profiles", expected.locationProfileCount);
        checkUidAllocations(db);
    }

    public static void verifyIntegrity(SQLiteDatabase db) {
        if (db == null) {
            throw new IllegalArgumentException("db == null");
        }
        runPragmaCheck(db, "quick_check");
        checkForeignKeys(db);
    }

    public static SnapshotCounts validate(LegacySnapshot snapshot) {
        if (snapshot == null) {
            throw new IllegalStateException("Legacy snapshot is null");
        }
        if (snapshot.version != 127) {
            throw new IllegalStateException("Legacy snapshot is incomplete: " + snapshot.version);
        }
        if (snapshot.uidAllocator < 10000) {
            throw new IllegalStateException("Invalid legacy UID allocator: " + snapshot.uidAllocator);
        }
        if (!snapshot.packages.isEmpty() && !snapshot.hasUidSource) {
            throw new IllegalStateException("Packages exist but no UID source was decoded");
        }
        Map<String, Integer> sharedUidKeys = new HashMap<String, Integer>();
        Set<Integer> appIds = new HashSet<Integer>();
        for (LegacySnapshot.SharedUser sharedUser : snapshot.sharedUsers) {
            requireNonEmpty(sharedUser.sharedUserName, "uid shared_user_key");
            if (sharedUser.appId <= 0 || !appIds.add(sharedUser.appId)) {
                throw new IllegalStateException("Duplicate or invalid legacy appId: " + sharedUser.appId);
            }
            if (sharedUidKeys.put(sharedUser.sharedUserName, sharedUser.appId) != null) {
                throw new IllegalStateException(
                        "Duplicate legacy shared_user_key: " + sharedUser.sharedUserName);
            }
        }
        Set<String> packages = new HashSet<String>();
        for (LegacySnapshot.PackageEntry packageEntry : snapshot.packages) {
            requireNonEmpty(packageEntry.packageName, "package name");
            requireNonEmpty(packageEntry.apkPath, "apk path");
            if (!packages.add(packageEntry.packageName)) {
                throw new IllegalStateException(
                        "Duplicate legacy package: " + packageEntry.packageName);
            }
            if (packageEntry.appId <= 0) {
                throw new IllegalStateException(
                        "Invalid package appId: " + packageEntry.packageName);
            }
            if (snapshot.hasUidSource && !appIds.contains(packageEntry.appId)) {
                throw new IllegalStateException(
                        "Package appId is absent from legacy UID map: "
                                + packageEntry.packageName);
            }
            requireUserStates(packageEntry.userStates, packageEntry.packageName);
            requireSplitPaths(packageEntry.splitPaths, packageEntry.packageName);
        }
        Set<String> accounts = new HashSet<String>();
        for (LegacySnapshot.AccountEntry account : snapshot.accounts) {
            requireNonEmpty(account.name, "account name");
            requireNonEmpty(account.type, "account type");
            String accountKey = account.userId + "\u0000" + account.name + "\u0000" + account.type;
            if (account.userId < 0 || !accounts.add(accountKey)) {
                throw new IllegalStateException("Duplicate or invalid legacy account: " + account.name);
            }
            requireMapKeys(account.authTokens, "auth token", account.name);
            requireMapKeys(account.userData, "user data", account.name);
        }
        Set<String> jobs = new HashSet<String>();
        Set<Integer> jobUids = new HashSet<Integer>();
        for (LegacySnapshot.JobEntry job : snapshot.jobs) {
            requireNonEmpty(job.packageName, "job package name");
            requireNonEmpty(job.serviceName, "job service name");
            String jobIdentity = job.userId + "\u0000" + job.packageName + "\u0000" + job.jobId;
            if (job.userId < 0 || !jobs.add(jobIdentity) || !jobUids.add(job.uid)) {
                throw new IllegalStateException("Duplicate or invalid legacy job: " + job.packageName);
            }
            Set<String> extraPaths = new HashSet<String>();
            for (LegacySnapshot.JobExtra extra : job.extras) {
                requireNonEmpty(extra.path, "job extra node path");
                // "$" is the path of the root node of the extras tree.
                boolean rootExtra = "$".equals(extra.path);
                if (rootExtra) {
                    if (extra.parentPath == null || extra.parentPath.length() != 0
                            || extra.edgeKey != null || extra.arrayIndex != null
                            || extra.type != 0) {
                        throw new IllegalStateException("Invalid job extras root node");
                    }
                } else {
                    requireNonEmpty(extra.parentPath, "job extra parent path");
                }
                if (!extraPaths.add(extra.path)
                        || extra.type < 0
                        || extra.type > 10) {
                    throw new IllegalStateException(
                            "Invalid job extra node: " + extra.path);
                }
                if (!rootExtra) {
                    if ((extra.edgeKey == null) == (extra.arrayIndex == null)) {
                        throw new IllegalStateException(
                                "Job extra node must have one edge identity: " + extra.path);
                    }
                }
                if (extra.arrayIndex != null && extra.arrayIndex < 0) {
                    throw new IllegalStateException(
                            "Negative job extra array index: " + extra.path);
                }
            }
        }
        Set<Integer> deviceUsers = new HashSet<Integer>();
        for (LegacySnapshot.DeviceProfile profile : snapshot.deviceProfiles) {
            if (profile.userId < 0 || !deviceUsers.add(profile.userId)) {
                throw new IllegalStateException(
                        "Duplicate or invalid device profile user: " + profile.userId);
            }
        }
        Set<String> storageProfiles = new HashSet<String>();
        for (LegacySnapshot.StorageProfile profile : snapshot.storageProfiles) {
            requireNonEmpty(profile.packageName, "storage package name");
            String storageIdentity = profile.userId + "\u0000" + profile.packageName;
            if (profile.userId < 0 || !storageProfiles.add(storageIdentity)) {
                throw new IllegalStateException(
                        "Duplicate or invalid storage profile: " + profile.packageName);
            }
        }
        Set<String> locationProfiles = new HashSet<String>();
        for (LegacySnapshot.LocationProfile profile : snapshot.locationProfiles) {
            String locationIdentity =
                    profile.userId + "\u0000" + profile.mode + "\u0000" + profile.name;
            if ((profile.userId != 0 && profile.userId != 1)
                    || profile.mode < -1
                    || profile.name == null
                    || (profile.userId == 1 && profile.name.length() == 0)
                    || !locationProfiles.add(locationIdentity)) {
                throw new IllegalStateException(
                        "Duplicate or invalid location profile: " + profile.name);
            }
            requireLocationCells(profile.primaryCells);
            requireLocationCells(profile.neighborCells);
            requireLocationCells(profile.historicalCells);
        }
        return new SnapshotCounts(snapshot);
    }

    private static void requireMapKeys(Map<String, String> values, String type, String owner) {
        for (Map.Entry<String, String> entry : values.entrySet()) {
            requireNonEmpty(entry.getKey(), type + " key for " + owner);
        }
    }

    private static void requireLocationCells(List<LegacySnapshot.LocationCell> cells) {
        if (cells == null) {
            throw new IllegalStateException("Location cell list is null");
        }
        for (LegacySnapshot.LocationCell cell : cells) {
            if (cell == null) {
                throw new IllegalStateException("Location cell is null");
            }
        }
    }

    private static void requireNonEmpty(String value, String description) {
        if (value == null || value.length() == 0) {
            throw new IllegalStateException("Missing " + description);
        }
    }

    private static void requireUserStates(
            List<LegacySnapshot.PackageUserState> userStates, String packageName) {
        Set<Integer> userIds = new HashSet<Integer>();
        for (LegacySnapshot.PackageUserState userState : userStates) {
            if (userState.userId < 0 || !userIds.add(userState.userId)) {
                throw new IllegalStateException("Duplicate package user state: " + packageName);
            }
        }
    }

    private static void requireSplitPaths(List<String> splitPaths, String packageName) {
        for (String splitPath : splitPaths) {
            requireNonEmpty(splitPath, "split path");
        }
    }

    private static int countSharedUserIds(LegacySnapshot snapshot) {
        Set<Integer> uniqueAppIds = new HashSet<Integer>();
        for (LegacySnapshot.SharedUser sharedUser : snapshot.sharedUsers) {
            uniqueAppIds.add(sharedUser.appId);
        }
        return uniqueAppIds.size();
    }

    private static void checkUidAllocations(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery(
                "SELECT p.package_name FROM packages p "
                        + "LEFT JOIN uid_allocations u ON p.app_id = u.app_id "
                        + "WHERE u.app_id IS NULL",
                null);
        try {
            if (cursor.moveToFirst()) {
                throw new IllegalStateException("Package has no UID allocation: " + cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
    }

    private static void checkForeignKeys(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("PRAGMA foreign_key_check", null);
        try {
            if (cursor.moveToFirst()) {
                throw new IllegalStateException("SQLite foreign_key_check returned a violation");
            }
        } finally {
            cursor.close();
        }
    }

    private static void runPragmaCheck(SQLiteDatabase db, String pragma) {
        Cursor cursor = db.rawQuery("PRAGMA " + pragma, null);
        try {
            if (!cursor.moveToFirst()
                    || !"ok".equalsIgnoreCase(cursor.getString(0))) {
                throw new IllegalStateException("SQLite " + pragma + " failed");
            }
        } finally {
            cursor.close();
        }
    }

    private static void assertRowCount(SQLiteDatabase db, String table, int expected) {
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + table, null);
        try {
            int actual = cursor.moveToFirst() ? cursor.getInt(0) : -1;
            if (actual != expected) {
                throw new IllegalStateException(
                        "SQLite row count mismatch for " + table + ": expected="
                                + expected + ", actual=" + actual);
            }
        } finally {
            cursor.close();
        }
    }

    public static final class SnapshotCounts {
        public final int version;
        public final int uidCount;
        public final int packageCount;
        public final int accountCount;
        public final int jobCount;
        public final int deviceProfileCount;
        public final int storageProfileCount;
        public final int locationProfileCount;

        SnapshotCounts(LegacySnapshot snapshot) {
            this.version = snapshot.version;
            this.uidCount = countSharedUserIds(snapshot);
            this.packageCount = snapshot.packages.size();
            this.accountCount = snapshot.accounts.size();
            this.jobCount = snapshot.jobs.size();
            this.deviceProfileCount = snapshot.deviceProfiles.size();
            this.storageProfileCount = snapshot.storageProfiles.size();
            this.locationProfileCount = snapshot.locationProfiles.size();
        }
    }
}
