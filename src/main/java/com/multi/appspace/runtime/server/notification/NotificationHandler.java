package com.multi.appspace.runtime.server.notification;

import android.app.Notification;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.multi.appspace.runtime.client.core.SpaceRuntime;
import com.multi.appspace.runtime.remote.InstalledPackage;

/**
 * Prepares a guest app's notification so the host can post it as its own. The notification
 * proxy of a guest process hands each notification the guest posts to {@link #get()} before the
 * post goes to the system under the host's package.
 */
public abstract class NotificationHandler {
    private static NotificationHandler instance;

    private final NotificationResourceFixer resourceFixer = new NotificationResourceFixer();

    /** The handler of this process, made on first use. */
    public static synchronized NotificationHandler get() {
        if (instance == null) {
            instance = new NotificationAppInfoFixer();
        }
        return instance;
    }

    /**
     * Rewrites the notification the guest package posts for a user in place; true when it was
     * changed.
     */
    public abstract boolean prepareNotification(int userId, Notification notification, String packageName);

    /** The guest package's info in the space for this process's user, or null. */
    public PackageInfo getPackageInfo(String packageName) {
        InstalledPackage installed = SpaceRuntime.get().getInstalledPackage(packageName, 0);
        return installed != null ? installed.getPackageInfo(SpaceRuntime.get().getUserId()) : null;
    }

    public Context getHostContext() {
        return SpaceRuntime.get().getHostContext();
    }

    /** A context over the guest package's APK, or null when it is not installed in the space. */
    public Context getAppContext(String packageName) {
        PackageInfo packageInfo = getPackageInfo(packageName);
        if (packageInfo == null) {
            return null;
        }
        try {
            return getHostContext().createApplicationContext(packageInfo.applicationInfo,
                    Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public NotificationResourceFixer getResourceFixer() {
        return resourceFixer;
    }
}
