/*
 * When a provider call's first argument names a package installed in the space, it is replaced
 * with the host package name before the call proceeds.
 */
package com.multi.appspace.runtime.client.hook.providers;

import com.multi.appspace.runtime.client.core.SpaceRuntime;

import java.lang.reflect.Method;

public class PackageNameHook extends ProviderHook {

    public PackageNameHook(Object base) {
        super(base);
    }

    @Override
    protected void prepareArgs(Method method, Object... args) {
        // Only a String first argument is checked, and args is changed in place.
        if (args != null && args.length > 0 && args[0] instanceof String) {
            String pkg = (String) args[0];
            if (SpaceRuntime.get().isInstalled(pkg)) {
                args[0] = SpaceRuntime.get().getHostPackageName();
            }
        }
    }
}
