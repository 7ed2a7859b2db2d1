package com.multi.appspace.runtime.client.hook.proxies.pm;

import android.app.ActivityThread;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IInterface;

import com.multi.appspace.runtime.client.core.SpaceRuntime;
import com.multi.appspace.runtime.client.hook.base.HookBase;
import com.multi.appspace.runtime.client.hook.base.HookHost;
import com.multi.appspace.runtime.client.hook.base.NamedMethodHook;
import com.multi.appspace.runtime.remote.InstalledPackage;

import java.lang.reflect.Method;

import appmirror.ActivityThreadRef;

/**
 * Hooks the process's package manager (ActivityThread's IPackageManager, which every context's
 * PackageManager calls). The device doesn't know the guest's own package, so its package and
 * application info come from the space's package service; other packages go to the device, and a
 * device package that guests may not see (not a system one, not in the space, not the host's, not
 * visible outside) answers as not installed.
 */
public class PackageManagerProxy extends HookBase<HookHost<IInterface>> {

    public PackageManagerProxy() {
        super(new HookHost<>(ActivityThread.getPackageManager()));
        registerService("package");
    }

    @Override
    public void run() throws Throwable {
        ActivityThreadRef.sPackageManager.set(getHook().getProxyInterface());
    }

    @Override
    public boolean needsInstall() {
        return ActivityThreadRef.sPackageManager.get() != getHook().getProxyInterface();
    }

    @Override
    protected void installDeclaredHooks() {
        super.installDeclaredHooks();
        registerHandler(new GuestPackageHook("getPackageInfo"));
        registerHandler(new GuestPackageHook("getApplicationInfo"));
    }

    /**
     * Answers (package, flags, user) calls in a guest process once its guest is bound: its own
     * package from the space, another from the device, or null when guests may not see it.
     */
    private static class GuestPackageHook extends NamedMethodHook {

        GuestPackageHook(String methodName) {
            super(methodName);
        }

        @Override
        public boolean beforeCall(Object who, Method method, Object... args) {
            return getAppPkg() != null;
        }

        @Override
        public Object call(Object who, Method method, Object... args) throws Throwable {
            String packageName = (String) args[0];
            if (!getAppPkg().equals(packageName)) {
                Object answer = super.call(who, method, args);
                ApplicationInfo app = answer instanceof PackageInfo
                        ? ((PackageInfo) answer).applicationInfo : (ApplicationInfo) answer;
                boolean visible = app == null || (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                        || packageName.equals(getHostPackageName())
                        || SpaceRuntime.get().isInstalled(packageName)
                        || SpaceRuntime.get().isOutsidePackageVisible(packageName);
                return visible ? answer : null;
            }
            int flags = ((Number) args[1]).intValue();
            InstalledPackage installed = SpaceRuntime.get().getInstalledPackage(packageName, flags);
            PackageInfo info = installed != null ? installed.getPackageInfo(flags, getUserId()) : null;
            if ("getApplicationInfo".equals(getMethodName())) {
                return info != null ? info.applicationInfo : null;
            }
            return info;
        }
    }
}
