/*
 * Provider hook with no overrides, so every call uses ProviderHook's inherited handling.
 */
package com.multi.appspace.runtime.client.hook.providers;

public class DefaultProvider extends ProviderHook {

    public DefaultProvider(Object base) {
        super(base);
    }
}
