package com.multi.appspace.runtime.server.pm;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageParser;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.text.TextUtils;

import com.multi.appspace.runtime.remote.InstallResult;
import com.multi.appspace.runtime.remote.InstalledPackage;
import com.multi.appspace.runtime.server.IPackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Package manager of the runtime server, registered as "package". Created by
 * {@link #systemReady()} when the server starts. Installs go to the app manager, which keeps the
 * installed packages; the queries resolve intents against the installed guests' manifests, and
 * the packages of the device that guests may see are kept here.
 */
public class HPackageManagerService extends IPackageManager.Stub {
    private static final String TAG = "HPackageManagerService";
    private static HPackageManagerService instance;

    private final Set<String> visibleOutsidePackages = new HashSet<>();

    private HPackageManagerService() {
    }

    /** Creates the service once; later calls keep the first instance. */
    public static synchronized void systemReady() {
        if (instance == null) {
            instance = new HPackageManagerService();
        }
    }

    /** Returns the service, or null before {@link #systemReady()}. */
    public static synchronized HPackageManagerService get() {
        return instance;
    }

    private static HAppManagerService apps() {
        return HAppManagerService.get();
    }

    @Override
    public InstallResult installPackage(String path, int flags) {
        return apps().installPackage(path, flags);
    }

    @Override
    public boolean uninstallPackage(String packageName) {
        return apps().uninstallPackage(packageName);
    }

    @Override
    public boolean clearPackageData(String packageName) {
        return apps().clearPackageData(packageName);
    }

    @Override
    public boolean isInstalled(String packageName) {
        return apps().isAppInstalled(packageName);
    }

    @Override
    public InstalledPackage getInstalledPackage(String packageName, int flags) {
        return apps().getInstalledPackage(packageName);
    }

    /** The guest's launcher activity, as Android's getLaunchIntentForPackage gives it. */
    @Override
    public Intent getLaunchIntent(String packageName, int userId) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(packageName);
        List<ResolveInfo> found = queryIntentActivities(main, null, 0, userId);
        if (found.isEmpty()) {
            return null;
        }
        ActivityInfo info = found.get(0).activityInfo;
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(info.packageName, info.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Override
    public ActivityInfo resolveActivityInfo(Intent intent, int userId) {
        List<ResolveInfo> found = queryIntentActivities(intent, intent.getType(), 0, userId);
        return found.isEmpty() ? null : found.get(0).activityInfo;
    }

    @Override
    public ServiceInfo resolveService(Intent intent, int flags) {
        List<ResolveInfo> found = queryIntentServices(intent, intent.getType(), flags, 0);
        return found.isEmpty() ? null : found.get(0).serviceInfo;
    }

    /** Guest activities that the intent names, or whose intent filters match it. */
    @Override
    public List<ResolveInfo> queryIntentActivities(Intent intent, String resolvedType, int flags,
                                                   int userId) {
        List<ResolveInfo> result = new ArrayList<>();
        for (PackageParser.Package pkg : apps().getParsedPackages()) {
            for (PackageParser.Activity activity : pkg.activities) {
                int match = match(intent, resolvedType, activity);
                if (match >= 0) {
                    ResolveInfo info = new ResolveInfo();
                    info.activityInfo = new ActivityInfo(activity.info);
                    info.match = match;
                    result.add(info);
                }
            }
        }
        return result;
    }

    /**
     * Guest services that the intent names, or whose intent filters match it; with GET_META_DATA
     * each with its meta-data.
     */
    public List<ResolveInfo> queryIntentServices(Intent intent, String resolvedType, int flags,
                                                 int userId) {
        List<ResolveInfo> result = new ArrayList<>();
        for (PackageParser.Package pkg : apps().getParsedPackages()) {
            for (PackageParser.Service service : pkg.services) {
                int match = match(intent, resolvedType, service);
                if (match >= 0) {
                    ResolveInfo info = new ResolveInfo();
                    info.serviceInfo = new ServiceInfo(service.info);
                    if ((flags & PackageManager.GET_META_DATA) != 0) {
                        info.serviceInfo.metaData = service.metaData;
                    }
                    info.match = match;
                    result.add(info);
                }
            }
        }
        return result;
    }

    /**
     * How the intent matches a component: an explicit intent matches its own component, an
     * implicit one (limited to its package when it names one) each matching intent filter.
     * Negative when it does not match.
     */
    private static int match(Intent intent, String resolvedType,
                             PackageParser.Component<? extends PackageParser.IntentInfo> component) {
        ComponentName name = intent.getComponent();
        if (name != null) {
            return name.getPackageName().equals(component.owner.packageName)
                    && name.getClassName().equals(component.className) ? 0 : -1;
        }
        if (intent.getPackage() != null && !intent.getPackage().equals(component.owner.packageName)) {
            return -1;
        }
        for (PackageParser.IntentInfo filter : component.intents) {
            int match = filter.match(intent.getAction(), resolvedType, intent.getScheme(),
                    intent.getData(), intent.getCategories(), TAG);
            if (match >= 0) {
                return match;
            }
        }
        return -1;
    }

    /** The guest provider that serves the authority (one of its ';'-separated authorities). */
    @Override
    public ProviderInfo resolveContentProvider(String authority, int flags, int userId) {
        for (PackageParser.Package pkg : apps().getParsedPackages()) {
            for (PackageParser.Provider provider : pkg.providers) {
                String authorities = provider.info.authority;
                if (authorities != null
                        && Arrays.asList(authorities.split(";")).contains(authority)) {
                    return new ProviderInfo(provider.info);
                }
            }
        }
        return null;
    }

    /** Lets guests see a package of the device outside the space. */
    @Override
    public synchronized void addVisibleOutsidePackage(String packageName) {
        if (!TextUtils.isEmpty(packageName)) {
            visibleOutsidePackages.add(packageName);
        }
    }

    @Override
    public synchronized void removeVisibleOutsidePackage(String packageName) {
        visibleOutsidePackages.remove(packageName);
    }

    @Override
    public synchronized boolean isOutsidePackageVisible(String packageName) {
        return visibleOutsidePackages.contains(packageName);
    }
}
