package com.multi.appspace.runtime.client.hook.proxies.pm;

import android.app.ActivityThread;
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
 * application info come from the space's package service; other packages go to the device.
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
    public boolean isCompleted() {
        return ActivityThreadRef.sPackageManager.get() != getHook().getProxyInterface();
    }

    @Override
    protected void installDeclaredHooks() {
        super.installDeclaredHooks();
        registerHandler(new GuestPackageHook("getPackageInfo"));
        registerHandler(new GuestPackageHook("getApplicationInfo"));
    }

    /** Answers (package, flags, user) calls about the guest's own package from the space. */
    private static class GuestPackageHook extends NamedMethodHook {

        GuestPackageHook(String methodName) {
            super(methodName);
        }

        @Override
        public boolean beforeCall(Object who, Method method, Object... args) {
            String guestPackage = getAppPkg();
            return guestPackage != null && guestPackage.equals(args[0]);
        }

        @Override
        public Object call(Object who, Method method, Object... args) {
            int flags = ((Number) args[1]).intValue();
            InstalledPackage installed = SpaceRuntime.get().getInstalledPackage((String) args[0], flags);
            PackageInfo info = installed != null ? installed.getPackageInfo(flags, getUserId()) : null;
            if ("getApplicationInfo".equals(getMethodName())) {
                return info != null ? info.applicationInfo : null;
            }
            return info;
        }
    }
}
