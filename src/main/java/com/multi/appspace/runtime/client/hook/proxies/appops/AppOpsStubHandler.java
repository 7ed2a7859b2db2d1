package com.multi.appspace.runtime.client.hook.proxies.appops;

import com.multi.appspace.runtime.client.hook.base.MethodHook;

import java.lang.reflect.Method;
import java.util.Collections;

/**
 * Management proxy stub backing `appops`.
 *
 * Keeps management calls harmless/empty: package op queries return an empty list and mode changes
 * are ignored.
 */
final class AppOpsStubHandler extends MethodHook {
    /**
     * Dispatch uses the name given at construction, not method.getName(), so one instance answers
     * only for the name it was registered under.
     */
    private final String methodName;

    AppOpsStubHandler(String methodName) {
        this.methodName = methodName;
    }

    @Override
    public Object call(Object who, Method method, Object... args) {
        if ("getOpsForPackage".equals(methodName)) return Collections.emptyList();
        if ("setMode".equals(methodName) || "resetAllModes".equals(methodName) || "setAudioRestriction".equals(methodName)) return null;
        // Any name other than these four fails loudly instead of being forwarded.
        throw new UnsupportedOperationException("Unsupported AppOps management method: " + methodName);
    }

    @Override
    public String getMethodName() {
        return methodName;
    }
}
