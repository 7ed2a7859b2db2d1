package com.multi.appspace.app.sys;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.multi.appspace.app.abs.ui.AsyncTaskRunner;
import com.multi.appspace.app.home.models.AppInfo;
import com.multi.appspace.app.home.models.AppItem;
import com.multi.appspace.runtime.client.core.SpaceRuntime;
import com.multi.appspace.runtime.remote.InstallResult;

/**
 * Installs an APK into the space off the main thread. It reports the app as loading while it
 * reads the APK's label, installing while the runtime installs it, then done; a failed install
 * goes to onInstallFailed with its error instead. Progress comes on the background thread, a
 * failure on the main thread.
 */
public final class AppInstaller {

    public interface InstallCallback {
        void onAppProgress(AppItem item);

        void onInstallFailed(String msg);
    }

    private AppInstaller() {
    }

    public static void install(AppInfo appInfo, InstallCallback callback) {
        AsyncTaskRunner.create()
                .submit(() -> installApk(appInfo, callback))
                .onSuccess(result -> {
                    if (!result.success) {
                        callback.onInstallFailed(result.error);
                    }
                })
                .onError(e -> callback.onInstallFailed(e.getMessage()));
    }

    private static InstallResult installApk(AppInfo appInfo, InstallCallback callback) {
        callback.onAppProgress(new AppItem(appInfo.packageName, AppItem.LOADING));
        CharSequence name = loadLabel(appInfo);
        callback.onAppProgress(new AppItem(name, AppItem.INSTALLING));
        InstallResult result = SpaceRuntime.get().installPackage(appInfo.path, 4);
        if (result.success) {
            callback.onAppProgress(new AppItem(name, AppItem.DONE));
        }
        return result;
    }

    /** The label of the APK's application, or its package name when the APK can't be read. */
    private static CharSequence loadLabel(AppInfo appInfo) {
        PackageManager pm = SpaceRuntime.get().getContext().getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(appInfo.path, 0);
        if (info == null || info.applicationInfo == null) {
            return appInfo.packageName;
        }
        info.applicationInfo.sourceDir = appInfo.path;
        info.applicationInfo.publicSourceDir = appInfo.path;
        return info.applicationInfo.loadLabel(pm);
    }
}
