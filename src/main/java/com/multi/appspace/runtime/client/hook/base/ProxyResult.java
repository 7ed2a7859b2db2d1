package com.multi.appspace.runtime.client.hook.base;

/**
 * How {@link HookHost} dispatched one call: the state reached, the disposition of the contract
 * involved (null when none), the id of that contract (its signature, or "none") and its binding.
 */
public final class ProxyResult {

    /**
     * Dispatch states. Every state but NO_CONTRACT_NO_PROXY passed through the proxy layer
     * (active); the fallback states are calls a contract covers only partly or not at all.
     */
    public enum ProxyState {
        /** The exact contract matched and its handler ran. */
        CONTRACT_PROXY(true, false),
        /** The exact contract matched but no handler exists for it; the call went on untouched. */
        CONTRACT_NO_PROXY(true, true),
        /** No contract covers the method; the handler registered under its name ran. */
        NO_CONTRACT_PROXY(true, false),
        /** Neither a contract nor a handler; the call went on untouched. */
        NO_CONTRACT_NO_PROXY(false, false),
        /** The exact contract is a safe passthrough; the call went on untouched. */
        SAFE_PASSTHROUGH(true, false),
        /** The contract's disposition or the handler is disabled; the call went on untouched. */
        PROXY_DISABLED(true, false),
        /** The handler declined the call in beforeCall; the call went on untouched. */
        ADAPTER_DECLINED(true, false),
        /** Unknown signature under ALLOW_LEGACY_WITH_REPORT: the name-registered handler ran. */
        SIGNATURE_LEGACY(true, true),
        /** Unknown signature under SAFE_PASSTHROUGH_WITH_REPORT: the call went on untouched. */
        SIGNATURE_PASSTHROUGH(true, true),
        /** Unknown signature under CONTROLLED_UNSUPPORTED: UnsupportedOperationException. */
        SIGNATURE_UNSUPPORTED(true, true),
        /** Unknown signature under BLOCK_AND_REPORT: answered with the default value. */
        SIGNATURE_BLOCKED(true, true);

        private final boolean active;
        private final boolean fallback;

        ProxyState(boolean active, boolean fallback) {
            this.active = active;
            this.fallback = fallback;
        }

        public boolean isActive() {
            return active;
        }

        public boolean isFallback() {
            return fallback;
        }
    }

    private final ProxyState state;
    private final HookDisposition disposition;
    private final String adapterId;
    private final HookBinding binding;

    ProxyResult(ProxyState state, HookBinding binding) {
        this.state = state;
        this.binding = binding;
        this.disposition = binding != null ? binding.getContract().getDisposition() : null;
        this.adapterId = binding != null ? binding.getContract().getKey().toString() : "none";
    }

    public ProxyState state() {
        return state;
    }

    public HookDisposition disposition() {
        return disposition;
    }

    public String adapterId() {
        return adapterId;
    }

    public HookBinding binding() {
        return binding;
    }

    /** True when the call reached the real service untouched by design. */
    public boolean isPassthrough() {
        return state == ProxyState.SAFE_PASSTHROUGH || state == ProxyState.SIGNATURE_PASSTHROUGH;
    }
}
