package com.multi.appspace.runtime.server;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.multi.appspace.runtime.remote.InstallResult;
import com.multi.appspace.runtime.remote.InstalledPackage;

/**
 * The runtime's package manager, published by the server under the name "package". It installs
 * guest APKs into the space, keeps their records, and resolves intents from the guests' manifests.
 */
interface IPackageManager {
    InstallResult installPackage(String path, int flags);

    boolean uninstallPackage(String packageName);

    boolean clearPackageData(String packageName);

    boolean isInstalled(String packageName);

    InstalledPackage getInstalledPackage(String packageName, int flags);

    Intent getLaunchIntent(String packageName, int userId);

    ActivityInfo resolveActivityInfo(in Intent intent, int userId);

    ServiceInfo resolveService(in Intent intent, int flags);

    List<ResolveInfo> queryIntentActivities(in Intent intent, String resolvedType, int flags,
            int userId);

    ProviderInfo resolveContentProvider(String authority, int flags, int userId);

    void addVisibleOutsidePackage(String packageName);

    void removeVisibleOutsidePackage(String packageName);

    boolean isOutsidePackageVisible(String packageName);
}
