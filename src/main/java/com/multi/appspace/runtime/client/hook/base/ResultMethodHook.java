package com.multi.appspace.runtime.client.hook.base;

import java.lang.reflect.Method;

/**
 * A query about the guest's own uid: the real system does not know the virtual uid, so the result
 * the guest gets is the one the system gives for the host's uid, which the guest process runs
 * under. Integer arguments equal to the guest's virtual uid are replaced before the call.
 */
public class ResultMethodHook extends NamedMethodHook {

    public ResultMethodHook(String methodName) {
        super(methodName);
    }

    @Override
    public boolean beforeCall(Object who, Method method, Object... args) {
        int guestUid = getAppUid();
        // -1 while no guest is bound: nothing to replace.
        if (args != null && guestUid >= 0) {
            for (int i = 0; i < args.length; i++) {
                if (args[i] instanceof Integer && (Integer) args[i] == guestUid) {
                    args[i] = getUid();
                }
            }
        }
        return true;
    }
}
