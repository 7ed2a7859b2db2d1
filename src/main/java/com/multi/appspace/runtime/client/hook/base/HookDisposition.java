package com.multi.appspace.runtime.client.hook.base;

public enum HookDisposition {
    HOST_NORMALIZE(true),
    CUSTOM_ROUTE(true),
    GUEST_PRESERVE(true),
    SAFE_PASSTHROUGH(false),
    CONTROLLED_UNSUPPORTED(true),
    UNREACHABLE_PRIVILEGED(false),
    TODO_FALLBACK(false);

    private final boolean enabled;

    HookDisposition(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
