package com.multi.appspace.runtime.remote;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Parcel;
import android.os.Parcelable;

import com.multi.appspace.runtime.client.core.SpaceRuntime;
import com.multi.appspace.runtime.os.RuntimePaths;

/**
 * A guest package installed in the space, as the runtime server's package service describes it.
 * Parcel layout: packageName, apkPath, libPath, splits, appId, dependSystem, installedUsers.
 */
public class InstalledPackage implements Parcelable {
    public String packageName;
    /** The base APK the space installed the package from. */
    public String apkPath;
    /** The directory of the package's native libraries. */
    public String libPath;
    /** The split APKs beside the base APK, or null when there are none. */
    public String[] splits;
    public int appId;
    /** True when the package is the system's own copy, used in place rather than installed. */
    public boolean dependSystem;
    /** The virtual users the package is installed for. */
    public int[] installedUsers;

    public InstalledPackage() {
    }

    public InstalledPackage(Parcel source) {
        packageName = source.readString();
        apkPath = source.readString();
        libPath = source.readString();
        splits = source.createStringArray();
        appId = source.readInt();
        dependSystem = source.readInt() != 0;
        installedUsers = source.createIntArray();
    }

    public int[] getInstalledUsers() {
        return installedUsers != null ? installedUsers : new int[0];
    }

    private boolean isInstalled(int userId) {
        for (int user : getInstalledUsers()) {
            if (user == userId) {
                return true;
            }
        }
        return false;
    }

    /** The package's info for a user, read from its base APK; null when not installed for the user. */
    public PackageInfo getPackageInfo(int userId) {
        return getPackageInfo(0, userId);
    }

    /**
     * The package's info for a user, read from its base APK with the given PackageManager flags;
     * null when the package is not installed for the user or the APK cannot be parsed.
     */
    public PackageInfo getPackageInfo(int flags, int userId) {
        if (apkPath == null || !isInstalled(userId)) {
            return null;
        }
        PackageInfo info = SpaceRuntime.getPackageManager().getPackageArchiveInfo(apkPath, flags);
        if (info != null && info.applicationInfo != null) {
            // An archive's ApplicationInfo carries no paths; point it at the installed APK so its
            // label and icon can be loaded, and at the user's data folder in the space.
            info.applicationInfo.sourceDir = apkPath;
            info.applicationInfo.publicSourceDir = apkPath;
            info.applicationInfo.splitSourceDirs = splits;
            info.applicationInfo.nativeLibraryDir = libPath;
            info.applicationInfo.dataDir = RuntimePaths.getPackageDataDir(userId, packageName).getPath();
        }
        return info;
    }

    /** The package's ApplicationInfo for a user, or null when getPackageInfo gives none. */
    public ApplicationInfo getApplicationInfo(int userId) {
        PackageInfo info = getPackageInfo(userId);
        return info != null ? info.applicationInfo : null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeString(apkPath);
        dest.writeString(libPath);
        dest.writeStringArray(splits);
        dest.writeInt(appId);
        dest.writeInt(dependSystem ? 1 : 0);
        dest.writeIntArray(installedUsers);
    }

    public static final Creator<InstalledPackage> CREATOR = new Creator<InstalledPackage>() {
        @Override
        public InstalledPackage createFromParcel(Parcel source) {
            return new InstalledPackage(source);
        }

        @Override
        public InstalledPackage[] newArray(int size) {
            return new InstalledPackage[size];
        }
    };
}
