package com.multi.appspace.runtime.client.hook.base;

/**
 * Short names of hook parts for logs and audit records.
 */
public final class HookNames {
    private HookNames() {
    }

    /**
     * The simple class name of the binding's handler (nested classes keep their outer name, as in
     * "MethodProxies$StartActivity"), or "none" for a missing binding or handler.
     */
    public static String handlerName(HookBinding binding) {
        if (binding == null) {
            return "none";
        }
        String className = binding.getHandlerClassName();
        return className.substring(className.lastIndexOf('.') + 1);
    }
}
