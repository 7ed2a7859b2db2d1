package com.multi.appspace.runtime.client.hook.base;

/**
 * Cache behaviour a contract can require. HookContract defaults to NONE.
 */
public enum CacheMode {
    NONE,
    SERVICE_MANAGER,
    CLIENT_INSTANCE,
    STATIC_CLIENT,
    MULTIPLE
}
