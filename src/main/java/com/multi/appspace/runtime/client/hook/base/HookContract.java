package com.multi.appspace.runtime.client.hook.base;

import java.lang.reflect.Method;

public final class HookContract {
    private final MethodSignature key;
    private final HookDisposition disposition;
    private final String variant;
    private final int roleMask;
    private final int safePassthroughRoleMask;
    private final SignaturePolicy unknownSignaturePolicy;
    private final CacheMode cacheRequirement;
    private final int evidenceMask;

    private HookContract(Builder builder) {
        this.key = builder.key;
        this.disposition = builder.disposition;
        this.variant = builder.variant;
        this.roleMask = builder.roleMask;
        this.safePassthroughRoleMask = builder.safePassthroughRoleMask;
        this.unknownSignaturePolicy = builder.unknownSignaturePolicy;
        this.cacheRequirement = builder.cacheRequirement;
        this.evidenceMask = builder.evidenceMask;
    }

    public static Builder builder(MethodSignature key, HookDisposition disposition) {
        return new Builder(key, disposition);
    }

    public static Builder builderFor(String interfaceName, Method method, HookDisposition disposition) {
        return builder(MethodSignature.of(interfaceName, method), disposition);
    }

    public CacheMode getCacheRequirement() {
        return cacheRequirement;
    }

    public HookDisposition getDisposition() {
        return disposition;
    }

    public String describeEvidence() {
        return EvidenceNames.describe(evidenceMask);
    }

    public int getEvidenceMask() {
        return evidenceMask;
    }

    public MethodSignature getKey() {
        return key;
    }

    public int getRoleMask() {
        return roleMask;
    }

    public int getSafePassthroughRoleMask() {
        return safePassthroughRoleMask;
    }

    public SignaturePolicy getUnknownSignaturePolicy() {
        return unknownSignaturePolicy;
    }

    public String getVariant() {
        return variant;
    }

    public boolean hasSafePassthroughRole(int role) {
        return (safePassthroughRoleMask & role) != 0;
    }

    public boolean hasRole(int role) {
        return (roleMask & role) != 0;
    }

    public static final class Builder {
        private final MethodSignature key;
        private final HookDisposition disposition;
        private String variant = "default";
        /**
         * 31 is 0x1f, all five role bits. A passthrough mask then always overlaps in build()
         * unless roleMask is narrowed first.
         */
        private int roleMask = 31;
        /**
         * Defaults to 0, meaning no passthrough roles. The setter rejects 0, so only the default
         * leaves it empty.
         */
        private int safePassthroughRoleMask;
        private SignaturePolicy unknownSignaturePolicy = SignaturePolicy.ALLOW_LEGACY_WITH_REPORT;
        private CacheMode cacheRequirement = CacheMode.NONE;
        /**
         * Valid evidence masks use only the low four bits, 0x1 to 0xf.
         */
        private int evidenceMask = 2;

        private Builder(MethodSignature key, HookDisposition disposition) {
            if (key == null) {
                throw new IllegalArgumentException("key == null");
            }
            if (disposition == null) {
                throw new IllegalArgumentException("disposition == null");
            }
            this.key = key;
            this.disposition = disposition;
        }

        public Builder variant(String variant) {
            if (variant == null || variant.isEmpty()) {
                throw new IllegalArgumentException("variant is empty");
            }
            this.variant = variant;
            return this;
        }

        public Builder roleMask(int roleMask) {
            if (roleMask == 0) {
                throw new IllegalArgumentException("roleMask == 0");
            }
            this.roleMask = roleMask;
            return this;
        }

        public Builder safePassthroughRoleMask(int safePassthroughRoleMask) {
            // Must be non-zero and use only the low five role bits. For example, 0x20 is rejected.
            if (safePassthroughRoleMask == 0 || (safePassthroughRoleMask & ~0x1f) != 0) {
                throw new IllegalArgumentException(
                        "invalid safePassthroughRoleMask=" + safePassthroughRoleMask);
            }
            this.safePassthroughRoleMask = safePassthroughRoleMask;
            return this;
        }

        public Builder cacheRequirement(CacheMode cacheRequirement) {
            if (cacheRequirement == null) {
                throw new IllegalArgumentException("cacheRequirement == null");
            }
            this.cacheRequirement = cacheRequirement;
            return this;
        }

        public Builder evidenceMask(int evidenceMask) {
            if (evidenceMask == 0 || (evidenceMask & ~0xf) != 0) {
                throw new IllegalArgumentException("invalid evidenceMask=" + evidenceMask);
            }
            this.evidenceMask = evidenceMask;
            return this;
        }

        public Builder unknownSignaturePolicy(SignaturePolicy policy) {
            if (policy == null) {
                throw new IllegalArgumentException("unknownSignaturePolicy == null");
            }
            this.unknownSignaturePolicy = policy;
            return this;
        }

        public HookContract build() {
            // Roles must be disjoint. For example, roleMask 0x03 with passthrough 0x04 builds, but
            // passthrough 0x02 throws.
            if ((roleMask & safePassthroughRoleMask) != 0) {
                throw new IllegalArgumentException("adapter and safe passthrough roles overlap");
            }
            return new HookContract(this);
        }
    }
}
