/*
 * Rewrites the package argument, and optionally a user-id argument, of alarm service calls that
 * take a caller package. A ValueSource supplies the package and uid; by default these are the host
 * package name and the app uid. beforeCall checks positions and types before it writes anything,
 * and it returns false whenever args are left unchanged.
 */
package com.multi.appspace.runtime.client.hook.proxies.alarm;

import com.multi.appspace.runtime.client.hook.base.MethodHook;
import com.multi.appspace.runtime.os.UserHandleHelper;

import java.lang.reflect.Method;

final class AlarmPackageHook extends MethodHook {

    /**
     * Supplies the values written into the arguments; the three-argument constructor falls back to
     * an anonymous source backed by getHostPackageName and getAppUid.
     */
    interface ValueSource {
        String getPackage();

        int getUid();
    }

    private final int packageArgIndex;
    private final int windowArgIndex;
    private final String hookName;
    private final ValueSource valueSource;

    AlarmPackageHook(String hookName, int packageArgIndex, int windowArgIndex) {
        this(hookName, packageArgIndex, windowArgIndex, null);
    }

    AlarmPackageHook(String hookName, int packageArgIndex, int windowArgIndex, ValueSource valueSource) {
        this.hookName = hookName;
        this.packageArgIndex = packageArgIndex;
        this.windowArgIndex = windowArgIndex;
        this.valueSource = valueSource != null ? valueSource : new ValueSource() {
            @Override
            public String getPackage() {
                return getHostPackageName();
            }

            @Override
            public int getUid() {
                return getAppUid();
            }
        };
    }

    @Override
    public boolean beforeCall(Object who, Method method, Object... args) {
        if (args == null) {
            return false;
        }
        if (packageArgIndex >= 0 && packageArgIndex < args.length && args[packageArgIndex] instanceof String) {
            // When a second index is configured, the argument at it must be an Integer; otherwise
            // nothing is rewritten. This means the package is never replaced without its matching
            // user id.
            if (windowArgIndex >= 0 && (windowArgIndex >= args.length || !(args[windowArgIndex] instanceof Integer))) {
                return false;
            }
            String guestPackage = valueSource.getPackage();
            // A null or empty package from the source leaves args as they were.
            if (guestPackage == null || guestPackage.isEmpty()) {
                return false;
            }
            args[packageArgIndex] = guestPackage;
            if (windowArgIndex >= 0) {
                // Replaces the Integer at the second index with UserHandleHelper.getUserId of the
                // source uid.
                args[windowArgIndex] = UserHandleHelper.getUserId(valueSource.getUid());
            }
            return true;
        }
        return false;
    }

    @Override
    public String getMethodName() {
        return hookName;
    }
}
