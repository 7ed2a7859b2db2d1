package com.multi.appspace.runtime.server.pm;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageParser;
import android.os.Binder;

import com.multi.appspace.runtime.client.core.SpaceRuntime;
import com.multi.appspace.runtime.helper.utils.FileUtils;
import com.multi.appspace.runtime.helper.utils.LogHelper;
import com.multi.appspace.runtime.os.RuntimePaths;
import com.multi.appspace.runtime.remote.InstallResult;
import com.multi.appspace.runtime.remote.InstalledPackage;
import com.multi.appspace.runtime.server.am.HActivityManagerService;
import com.multi.appspace.runtime.server.state.StateStore;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * App manager of the runtime server (guest app install state), registered as "app". Created by
 * {@link #systemReady()} when the server starts. It installs guest APKs under the space's app
 * folder ({@code virtual/data/app/<package>/}), records them in the runtime state database, and
 * keeps each installed package's record with its parsed manifest for the package service.
 */
public class HAppManagerService extends Binder {
    private static final String TAG = "HAppManagerService";
    private static HAppManagerService instance;

    private HActivityManagerService activityManager;
    private final Map<String, InstalledPackage> installed = new LinkedHashMap<>();
    private final Map<String, PackageParser.Package> parsed = new LinkedHashMap<>();

    private HAppManagerService() {
    }

    /** Creates the service once; later calls keep the first instance. */
    public static synchronized void systemReady() {
        if (instance == null) {
            instance = new HAppManagerService();
        }
    }

    /** Returns the service, or null before {@link #systemReady()}. */
    public static synchronized HAppManagerService get() {
        return instance;
    }

    public void setActivityManager(HActivityManagerService activityManager) {
        this.activityManager = activityManager;
    }

    /**
     * Loads the installed guest packages at server start: each record the state database holds,
     * with its manifest parsed from the installed APK. A package whose APK no longer parses is
     * left out and logged.
     */
    public synchronized void scanApps() {
        installed.clear();
        parsed.clear();
        for (InstalledPackage pkg : new StateStore(context()).loadPackages()) {
            try {
                put(pkg, parse(new File(pkg.apkPath)));
            } catch (Exception e) {
                LogHelper.warn(TAG, "installed package " + pkg.packageName + " does not parse", e);
            }
        }
        LogHelper.info(TAG, "scanApps installed=%s", installed.keySet());
    }

    public synchronized boolean isAppInstalled(String packageName) {
        return installed.containsKey(packageName);
    }

    public synchronized InstalledPackage getInstalledPackage(String packageName) {
        return installed.get(packageName);
    }

    /** The parsed manifests of the installed packages, in install order. */
    public synchronized List<PackageParser.Package> getParsedPackages() {
        return new ArrayList<>(parsed.values());
    }

    /**
     * Installs an APK file, or the APKs of a split app's folder (base.apk and its splits), for
     * user 0. A package already installed is updated in place and keeps its app id and data. The
     * flags are the callers' install options; every install here replaces an installed version.
     */
    public synchronized InstallResult installPackage(String path, int flags) {
        InstallResult result = new InstallResult();
        try {
            File source = new File(path);
            File base = source.isDirectory() ? new File(source, "base.apk") : source;
            PackageParser.Package pkg = parse(base);
            String packageName = pkg.packageName;
            File appDir = RuntimePaths.getPackageFile(packageName).getParentFile();
            InstalledPackage record = new InstalledPackage();
            record.packageName = packageName;
            record.apkPath = RuntimePaths.getPackageFile(packageName).getPath();
            record.libPath = new File(appDir, "lib").getPath();
            record.installedUsers = new int[]{0};
            FileUtils.deleteDir(appDir);
            appDir.mkdirs();
            Files.copy(base.toPath(), new File(record.apkPath).toPath());
            List<String> splits = new ArrayList<>();
            File[] files = source.isDirectory() ? source.listFiles() : null;
            for (File file : files != null ? files : new File[0]) {
                if (file.getName().endsWith(".apk") && !file.equals(base)) {
                    File split = new File(appDir, file.getName());
                    Files.copy(file.toPath(), split.toPath());
                    splits.add(split.getPath());
                }
            }
            record.splits = splits.isEmpty() ? null : splits.toArray(new String[0]);
            result.update = installed.containsKey(packageName);
            new StateStore(context()).savePackage(record, System.currentTimeMillis());
            RuntimePaths.getPackageDataDir(0, packageName).mkdirs();
            put(record, pkg);
            result.success = true;
            result.packageName = packageName;
            LogHelper.info(TAG, "installed %s appId=%d update=%s", packageName, record.appId, result.update);
        } catch (Exception e) {
            result.success = false;
            result.error = e.getMessage() != null ? e.getMessage() : e.toString();
            LogHelper.warn(TAG, "install failed: " + path, e);
        }
        return result;
    }

    /** Removes an installed package: its processes, record, APKs and data of every user. */
    public synchronized boolean uninstallPackage(String packageName) {
        InstalledPackage pkg = installed.remove(packageName);
        if (pkg == null) {
            return false;
        }
        if (activityManager != null) {
            for (int userId : pkg.getInstalledUsers()) {
                activityManager.killAppByPkg(packageName, userId);
            }
        }
        parsed.remove(packageName);
        if (activityManager != null) {
            activityManager.registerReceivers(packageName, null);
        }
        new StateStore(context()).removePackage(packageName);
        FileUtils.deleteDir(RuntimePaths.getPackageFile(packageName).getParentFile());
        deleteData(pkg);
        return true;
    }

    /** Clears an installed package's data of every user, leaving empty data folders. */
    public synchronized boolean clearPackageData(String packageName) {
        InstalledPackage pkg = installed.get(packageName);
        if (pkg == null) {
            return false;
        }
        deleteData(pkg);
        for (int userId : pkg.getInstalledUsers()) {
            RuntimePaths.getPackageDataDir(userId, packageName).mkdirs();
        }
        return true;
    }

    private static void deleteData(InstalledPackage pkg) {
        for (int userId : pkg.getInstalledUsers()) {
            FileUtils.deleteDir(RuntimePaths.getPackageDataDir(userId, pkg.packageName));
            File external = RuntimePaths.getExternalFilesDir(userId, pkg.packageName);
            if (external != null) {
                FileUtils.deleteDir(external.getParentFile());
            }
        }
    }

    /**
     * Keeps a package's record and its manifest, whose ApplicationInfo is pointed at the paths of
     * the space: the installed APK, the data folder of user 0, the package's app id as its uid.
     */
    private void put(InstalledPackage record, PackageParser.Package pkg) {
        ApplicationInfo info = pkg.applicationInfo;
        info.sourceDir = record.apkPath;
        info.publicSourceDir = record.apkPath;
        info.splitSourceDirs = record.splits;
        info.nativeLibraryDir = record.libPath;
        info.dataDir = RuntimePaths.getPackageDataDir(0, record.packageName).getPath();
        info.uid = record.appId;
        installed.put(record.packageName, record);
        parsed.put(record.packageName, pkg);
        if (activityManager != null) {
            activityManager.registerReceivers(record.packageName, pkg);
        }
    }

    private static PackageParser.Package parse(File apk) throws IOException {
        try {
            return new PackageParser().parsePackage(apk, 0);
        } catch (PackageParser.PackageParserException e) {
            throw new IOException("not an APK that can be installed: " + apk + " (" + e.getMessage() + ")", e);
        }
    }

    private static Context context() {
        return SpaceRuntime.get().getContext();
    }
}
