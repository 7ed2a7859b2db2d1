package com.multi.appspace.runtime.client.hook.base;

/**
 * A hook for the binder method named at construction. By itself it passes the call through;
 * subclasses change the arguments, the call or its result.
 */
public class NamedMethodHook extends MethodHook {

    private final String methodName;

    public NamedMethodHook(String methodName) {
        this.methodName = methodName;
    }

    @Override
    public String getMethodName() {
        return methodName;
    }
}
