/*
 * Answers URI permission checks locally with 0, which is PackageManager.PERMISSION_GRANTED, and
 * never invokes the real method. The list form returns one int per URI, and the handler is enabled
 * only in app processes.
 */
package com.multi.appspace.runtime.client.hook.proxies.am;

import com.multi.appspace.runtime.client.hook.base.MethodHook;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

final class CheckUriPermissionHook extends MethodHook {

    private final boolean isList;

    CheckUriPermissionHook(boolean isUriPermissions) {
        isList = isUriPermissions;
    }

    @Override
    public Object call(Object who, Method method, Object... args) {
        if (isList == false) {
            return 0;
        }
        // Example: a list of 3 URIs gives {0, 0, 0}. A missing or non-List first argument gives an
        // empty array.
        int size = (args != null && args.length > 0 && args[0] instanceof List)
                ? ((List<?>) args[0]).size() : 0;
        int[] results = new int[size];
        Arrays.fill(results, 0);
        return results;
    }

    @Override
    public String getMethodName() {
        return isList ? "checkUriPermissions" : "checkUriPermission";
    }

    @Override
    public boolean isEnabled() {
        return isAppProcess();
    }
}
