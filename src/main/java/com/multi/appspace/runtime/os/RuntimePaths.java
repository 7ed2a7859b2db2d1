package com.multi.appspace.runtime.os;

import android.content.Context;

import com.multi.appspace.runtime.client.core.SpaceRuntime;
import com.multi.appspace.runtime.client.ipc.StorageIpcClient;
import com.multi.appspace.runtime.server.state.StateDatabaseHelper;

import java.io.File;

/**
 * Files of the runtime. Guest code and data live under the host's data dir in
 * {@code virtual/data/app/<package>/} and {@code virtual/data/user/<userId>/<package>/}; the
 * guests' external storage lives under the host's external files dir in
 * {@code virtual/<userId>/Android/}, laid out as Android lays out a user's external storage, or
 * under the path of a guest's virtual storage while that is on. The external paths are null while
 * the host has no external storage.
 */
public final class RuntimePaths {

    private RuntimePaths() {
    }

    private static Context context() {
        return SpaceRuntime.get().getContext();
    }

    private static File getVirtualRoot() {
        return new File(context().getApplicationInfo().dataDir, "virtual");
    }

    public static File getUsersRoot() {
        return new File(getVirtualRoot(), "data/user");
    }

    public static File getUserDataDir(int userId) {
        return new File(getUsersRoot(), String.valueOf(userId));
    }

    public static File getPackageDataDir(int userId, String packageName) {
        return new File(getUserDataDir(userId), packageName);
    }

    /** A guest's installed APK. */
    public static File getPackageFile(String packageName) {
        return new File(new File(getVirtualRoot(), "data/app/" + packageName), "base.apk");
    }

    /** The virtual-storage configs of the file backend: vss.ini among the state files. */
    public static File getVirtualStorageConfigFile() {
        return new File(getVirtualRoot(), "data/app/system/vss.ini");
    }

    /** The runtime state database, the file that {@code new StateDatabaseHelper(context)} opens. */
    public static File stateDatabaseFile() {
        return context().getDatabasePath(StateDatabaseHelper.DB_NAME);
    }

    /**
     * The guests' external storage root, which the state bootstrap inspects for traces of guest
     * data left by an earlier runtime.
     */
    public static File legacyStateFile() {
        return getExternalRoot();
    }

    /** Where the state bootstrap archives the legacy state files before migrating them. */
    public static File legacyArchiveDir() {
        return new File(stateDatabaseFile().getParentFile(), "legacy-state-archive");
    }

    public static File getExternalFilesDir(int userId, String packageName) {
        File data = getExternalAndroidDir(userId, packageName, "data");
        return data != null ? new File(new File(data, packageName), "files") : null;
    }

    public static File getExternalCacheDir(int userId, String packageName) {
        File data = getExternalAndroidDir(userId, packageName, "data");
        return data != null ? new File(new File(data, packageName), "cache") : null;
    }

    public static File getExternalMediaDir(int userId, String packageName) {
        File media = getExternalAndroidDir(userId, packageName, "media");
        return media != null ? new File(media, packageName) : null;
    }

    public static File getObbDir(int userId, String packageName) {
        File obb = getExternalAndroidDir(userId, packageName, "obb");
        return obb != null ? new File(obb, packageName) : null;
    }

    private static File getExternalRoot() {
        File external = context().getExternalFilesDir(null);
        return external != null ? new File(external, "virtual") : null;
    }

    /**
     * A guest's external storage root: the path of its virtual storage while that is on (the
     * server's "vs" service), otherwise its user's root in the space.
     */
    private static File getExternalAndroidDir(int userId, String packageName, String name) {
        StorageIpcClient storage = StorageIpcClient.getInstance();
        String path = storage.isVirtualStorageEnable2(packageName, userId)
                ? storage.getVirtualStorage2(packageName, userId) : null;
        if (path != null) {
            return new File(path, "Android/" + name);
        }
        File root = getExternalRoot();
        return root != null ? new File(root, userId + "/Android/" + name) : null;
    }
}
