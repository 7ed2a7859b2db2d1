/*
 * Rewrites a guest package's notification so its RemoteViews and extras carry a copy of the host's
 * ApplicationInfo, relabeled with the guest package name and source path. prepareNotification
 * applies fixNotification to the notification and then to its publicVersion; fixNotification fixes
 * resources and icons, swaps in the host icon, stamps the copy into every custom view and the
 * extras, and on some builds drops the custom views.
 */
package com.multi.appspace.runtime.server.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.multi.appspace.runtime.helper.utils.ReflectHelper;
import com.multi.appspace.runtime.os.RuntimePaths;

import core.RuntimeCore;
import sysprop.SystemPropertyReader;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class NotificationAppInfoFixer extends NotificationHandler {

    private static final String TAG = "c";

    private void setViewAppInfo(RemoteViews remoteViews, ApplicationInfo info) {
        if (remoteViews != null) {
            RuntimeCore.mApplication.set(remoteViews, info);
        }
    }

    /**
     * Clears all four custom views only when the ro.build.version.opporom property begins with
     * "v3", case-insensitively; an empty or missing property leaves the notification unchanged.
     */
    private void stripCustomViews(Notification notification) {
        // Custom views are dropped only on ColorOS v3 builds.
        String opporomId = SystemPropertyReader.get("ro.build.version.opporom", "");
        if (TextUtils.isEmpty(opporomId)) {
            return;
        }
        if (!opporomId.toLowerCase().startsWith("v3")) {
            return;
        }

        if (notification.contentView != null) {
            notification.contentView = null;
        }
        if (notification.headsUpContentView != null) {
            notification.headsUpContentView = null;
        }
        if (notification.bigContentView != null) {
            notification.bigContentView = null;
        }
        if (notification.tickerView != null) {
            notification.tickerView = null;
        }
    }

    /**
     * Returns the ApplicationInfo of the first non-null view, checking ticker, content, big and
     * heads-up views in that order.
     */
    private ApplicationInfo findAppInfo(Notification notification) {
        ApplicationInfo appInfo = getAppInfo(notification.tickerView);
        if (appInfo != null) {
            return appInfo;
        }
        appInfo = getAppInfo(notification.contentView);
        if (appInfo != null) {
            return appInfo;
        }
        appInfo = getAppInfo(notification.bigContentView);
        if (appInfo != null) {
            return appInfo;
        }
        appInfo = getAppInfo(notification.headsUpContentView);
        if (appInfo != null) {
            return appInfo;
        }
        return null;
    }

    private ApplicationInfo getAppInfo(RemoteViews view) {
        if (view != null) {
            return RuntimeCore.mApplication.get(view);
        }
        return null;
    }

    /**
     * Returns false only for a null notification, which happens when publicVersion is absent.
     */
    private boolean fixNotification(Context context, String packageName, Notification notification) {
        if (notification == null) {
            return false;
        }

        PackageInfo packageInfo = getPackageInfo(packageName);
        ApplicationInfo info = getHostContext().getApplicationInfo();
        String appPath = null;
        if (packageInfo != null) {
            appPath = packageInfo.applicationInfo.sourceDir;
        }

        // Without a known source dir, use the runtime's file for the package.
        if (TextUtils.isEmpty(appPath)) {
            appPath = RuntimePaths.getPackageFile(packageName).getAbsolutePath();
        }

        getResourceFixer().fixResources(context, notification);
        getResourceFixer().fixIcon(notification.getSmallIcon(), context, packageInfo != null);
        getResourceFixer().fixIcon(notification.getLargeIcon(), context, packageInfo != null);
        // The small icon id is replaced with the host application's icon.
        notification.icon = info.icon;
        // A copy is changed instead of the host's own ApplicationInfo, which the host context
        // still uses.
        ApplicationInfo infoClone = new ApplicationInfo(info);
        infoClone.packageName = packageName;
        infoClone.publicSourceDir = appPath;
        infoClone.sourceDir = appPath;
        setViewAppInfo(notification.tickerView, infoClone);
        setViewAppInfo(notification.contentView, infoClone);
        setViewAppInfo(notification.bigContentView, infoClone);
        setViewAppInfo(notification.headsUpContentView, infoClone);

        // Stripping runs after the views were stamped, so on matching builds the stamped views are
        // discarded.
        stripCustomViews(notification);

        // The extras field is read by reflection and may be null, in which case only the views
        // carry the copy.
        Bundle extras = (Bundle) ReflectHelper.of(notification).getField("extras");
        if (extras != null) {
            extras.putParcelable("android.appInfo", infoClone);
        }

        return true;
    }

    @Override
    public boolean prepareNotification(int poxyUserId, Notification notification, String packageName) {
        Context context = getAppContext(packageName);
        // The non-short-circuit | makes sure publicVersion is fixed even when the main
        // notification returns true.
        return fixNotification(context, packageName, notification) | fixNotification(context, packageName, notification.publicVersion);
    }
}
