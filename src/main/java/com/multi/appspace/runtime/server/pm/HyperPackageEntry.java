package com.multi.appspace.runtime.server.pm;

import android.os.Parcel;
import android.util.SparseArray;

import com.multi.appspace.runtime.server.state.PackageUserState;

/**
 * One guest package record of the legacy packages.ini (version 3), read from a Parcel in the
 * order: packageName, appId, appMode, flags, firstInstallTime, lastUpdateTime, splitNames, then a
 * count of user states, each an int user id followed by its PackageUserState.
 */
public final class HyperPackageEntry {
    public String packageName;
    public int appId;
    /** Non-zero when the package runs from the APK installed on the device instead of a copy. */
    public int appMode;
    /** Non-zero when dex optimisation is skipped for the package. */
    public int flags;
    public long firstInstallTime;
    public long lastUpdateTime;
    /** Split APK entries of the package; null when the record has none. */
    public String[] splitNames;
    private final SparseArray<PackageUserState> userStates = new SparseArray<>();

    public HyperPackageEntry(Parcel source) {
        packageName = source.readString();
        appId = source.readInt();
        appMode = source.readInt();
        flags = source.readInt();
        firstInstallTime = source.readLong();
        lastUpdateTime = source.readLong();
        splitNames = source.createStringArray();
        int count = source.readInt();
        for (int i = 0; i < count; i++) {
            int userId = source.readInt();
            userStates.put(userId, new PackageUserState(source));
        }
    }

    /** User states keyed by user id. */
    public SparseArray<PackageUserState> userStates() {
        return userStates;
    }
}
