package com.multi.appspace.runtime.client.hook.base;

/**
 * What {@link HookHost} does with a call whose method name has contracts on the service but whose
 * exact signature matches none of them (a platform or vendor shape the tables do not know). Every
 * such call is reported to the framework identity audit as a fallback state.
 */
public enum SignaturePolicy {
    /** The handler registered under the method name (the legacy path) handles the call. */
    ALLOW_LEGACY_WITH_REPORT,
    /** The call is not forwarded; the caller gets the default value of the return type. */
    BLOCK_AND_REPORT,
    /** The call is not forwarded; it fails with UnsupportedOperationException. */
    CONTROLLED_UNSUPPORTED,
    /** The call goes to the real service untouched. */
    SAFE_PASSTHROUGH_WITH_REPORT
}
