package com.multi.appspace.runtime.client.hook.base;

public final class HookBinding {
    private final HookContract contract;
    private final MethodHook handler;

    /**
     * The contract is mandatory. The handler may be null, as addContracts passes.
     */
    HookBinding(HookContract contract, MethodHook handler) {
        if (contract == null) {
            throw new IllegalArgumentException("contract == null");
        }
        this.contract = contract;
        this.handler = handler;
    }

    public MethodHook getHandler() {
        return handler;
    }

    /**
     * Returns "none" when the binding has no handler.
     */
    public String getHandlerClassName() {
        return handler != null ? handler.getClass().getName() : "none";
    }

    public HookContract getContract() {
        return contract;
    }
}
