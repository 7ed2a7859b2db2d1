/*
 * Holds decoded legacy state in plain mutable public fields, with one nested class per record kind
 * and a list of each at the bottom. LegacyStateValidator checks it for required values and
 * duplicates, then counts its lists to compare with the rows in the migrated SQLite tables.
 */
package com.multi.appspace.runtime.server.state;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** In-memory representation of the decoded legacy state. */
public final class LegacySnapshot {
    /**
     * LegacyStateValidator.validate rejects any value other than 127.
     */
    public int version;
    public int mode;
    public long timestamp;
    /**
     * Validation requires at least 10000.
     */
    public int uidAllocator;
    /**
     * Must be true whenever packages is non-empty; when true, each package appId must appear among
     * the sharedUsers appIds.
     */
    public boolean hasUidSource;
    /**
     * Stays "none" unless something assigns it.
     */
    public String source = "none";
    public final List<String> dexPaths = new ArrayList<String>();

    /**
     * The name must be non-empty and unique, and appId positive and unique across shared users.
     */
    public static final class SharedUser {
        public String sharedUserName;
        public int appId;
    }

    public static final class PackageUserState {
        public int userId;
        public boolean installed;
        public boolean stopped;
        public boolean hidden;
    }

    /**
     * packageName is unique and non-empty, apkPath non-empty and appId positive; userStates need
     * distinct non-negative userIds and every splitPaths entry must be non-empty.
     */
    public static final class PackageEntry {
        public String packageName;
        public int appId;
        public String apkPath;
        public String codePath;
        public boolean system;
        public boolean debuggable;
        public long firstInstallTime;
        public long lastUpdateTime;
        public final List<String> splitPaths = new ArrayList<String>();
        public final List<PackageUserState> userStates = new ArrayList<PackageUserState>();
    }

    /**
     * Identified by userId, name and type together, which must be unique with userId non-negative;
     * map keys must be non-empty and LinkedHashMap keeps their insertion order.
     */
    public static final class AccountEntry {
        public int userId;
        public String name;
        public String type;
        public long lastSyncTime;
        public String previousName;
        public String password;
        public final Map<String, String> authTokens = new LinkedHashMap<String, String>();
        public final Map<String, String> userData = new LinkedHashMap<String, String>();
    }

    /**
     * One node of a job's extras tree, addressed by path; the root has path "$", an empty
     * parentPath, no edge and type 0, and every node's type is between 0 and 10.
     */
    public static final class JobExtra {
        public String path;
        public String parentPath;
        public String edgeKey;
        /**
         * A non-root node has exactly one of edgeKey or arrayIndex, and arrayIndex may not be
         * negative.
         */
        public Integer arrayIndex;
        public int type;
        public boolean flag;
        public Long longValue;
        public Double doubleValue;
        public String stringValue;
    }

    /**
     * Unique per userId, packageName and jobId, and uid must also be unique across all jobs.
     */
    public static final class JobEntry {
        public int userId;
        public String packageName;
        public int uid;
        public int jobId;
        public String serviceName;
        public final List<JobExtra> extras = new ArrayList<JobExtra>();
    }

    /**
     * At most one profile per non-negative userId.
     */
    public static final class DeviceProfile {
        public int userId;
        public String name;
        public String brand;
        public String model;
        public String device;
        public String product;
        public String serial;
        public String fingerprint;
    }

    /**
     * Unique per userId and packageName.
     */
    public static final class StorageProfile {
        public int userId;
        public String packageName;
        public String volumeUuid;
        public boolean enabled;
    }

    /**
     * Validation accepts only userId 0 or 1 and mode of at least -1; name may be empty only for
     * user 0, and the cell lists may not contain null.
     */
    public static final class LocationProfile {
        public int userId;
        public String name;
        public int mode;
        public LocationCoordinates position;
        public int priority;
        public final List<LocationCell> primaryCells = new ArrayList<LocationCell>();
        public final List<LocationCell> neighborCells = new ArrayList<LocationCell>();
        public final List<LocationCell> historicalCells = new ArrayList<LocationCell>();
    }

    public static final class LocationCoordinates {
        public double latitude;
        public double longitude;
        public double altitude;
        public float accuracy;
        public float speed;
        public float bearing;
    }

    public static final class LocationCell {
        public int cellType;
        public int mobileCountryCode;
        public int mobileNetworkCode;
        public int locationAreaCode;
        public int cellId;
        public int primaryScramblingCode;
        public int signal;
        public int rssi;
        public int timingAdvance;
    }

    /**
     * The row count checked for uid_allocations is the number of distinct appIds here, not this
     * list's size.
     */
    public final List<SharedUser> sharedUsers = new ArrayList<SharedUser>();
    public final List<PackageEntry> packages = new ArrayList<PackageEntry>();
    public final List<AccountEntry> accounts = new ArrayList<AccountEntry>();
    public final List<JobEntry> jobs = new ArrayList<JobEntry>();
    public final List<DeviceProfile> deviceProfiles = new ArrayList<DeviceProfile>();
    public final List<StorageProfile> storageProfiles = new ArrayList<StorageProfile>();
    public final List<LocationProfile> locationProfiles = new ArrayList<LocationProfile>();
}
