package com.multi.appspace.runtime.client.hook.base;

import java.lang.reflect.Method;

/**
 * Package normalisation: the real system service knows only the host, so every String argument
 * naming the guest's package is replaced by the host's package before the call goes through.
 */
public class SimpleMethodHook extends NamedMethodHook {

    public SimpleMethodHook(String methodName) {
        super(methodName);
    }

    @Override
    public boolean beforeCall(Object who, Method method, Object... args) {
        String guestPackage = getAppPkg();
        if (args != null && guestPackage != null) {
            for (int i = 0; i < args.length; i++) {
                if (guestPackage.equals(args[i])) {
                    args[i] = getHostPackageName();
                }
            }
        }
        return true;
    }

    /** Binds each contract to the package normalisation of its method, registered by name too. */
    public static void bindContracts(HookBase<?> proxy, HookContract... contracts) {
        for (HookContract contract : contracts) {
            String methodName = contract.getKey().getMethodName();
            proxy.addContractWithHandler(contract, proxy.registerHandler(new SimpleMethodHook(methodName)));
        }
    }
}
