/*
 * Defines the fixed anomaly code strings that callers pass to RuntimeAnomaly.report and
 * reportCurrentStack. Each value is a dotted subsystem.reason string of lowercase letters, dots
 * and underscores. RuntimeAnomaly.normalizeCode therefore returns every constant here unchanged,
 * so the code stored with an anomaly matches the constant exactly.
 */
package com.multi.appspace.runtime.client.diagnostics;

public final class AnomalyCodes {
    /**
     * The value, not the constant name, feeds the fingerprint: both the hashed raw string and the
     * second hex half come from it. Changing a value therefore starts a new occurrence counter and
     * a new signature slot.
     */
    public static final String BINDER_CONTRACT_FALLBACK = "binder.contract_fallback";
    public static final String FRAMEWORK_SERVICE_CACHE_BYPASS = "framework.service_cache_bypass";
    /**
     * The four guest.* launch codes cover distinct launch outcomes, so each one keeps its own
     * occurrence count and write schedule.
     */
    public static final String GUEST_LAUNCH_REJECTED = "guest.launch_rejected";
    public static final String GUEST_LAUNCH_TIMEOUT = "guest.launch_timeout";
    public static final String GUEST_TASK_FOCUS_MISMATCH = "guest.task_focus_mismatch";
    public static final String GUEST_PROCESS_DIED_DURING_LAUNCH = "guest.process_died_during_launch";
    public static final String STORAGE_HOST_EXTERNAL_BOOTSTRAP_FAILED = "storage.host_external_bootstrap_failed";
    public static final String STORAGE_GUEST_REDIRECT_INVARIANT_FAILED = "storage.guest_redirect_invariant_failed";
    public static final String CRASH_JAVA_HANDLER_DEGRADED = "crash.java_handler_degraded";
    public static final String CRASH_NATIVE_TAKEOVER_DEGRADED = "crash.native_takeover_degraded";
    public static final String CRASH_HOST_DRAIN_FAILED_REPEATED = "crash.host_drain_failed_repeated";
    /**
     * The debug.* codes are split by the side that observed the exception (host, guest or server),
     * which gives each side its own fingerprints.
     */
    public static final String DEBUG_HOST_EXCEPTION = "debug.host_exception";
    public static final String DEBUG_HOST_VIOLATION = "debug.host_violation";
    public static final String DEBUG_GUEST_EXCEPTION = "debug.guest_exception";
    public static final String DEBUG_SERVER_EXCEPTION = "debug.server_exception";
    /**
     * Runtime startup and state-bootstrap failures; each stage has its own code so counters for
     * separate stages never merge.
     */
    public static final String RUNTIME_STARTUP_FAILED = "runtime.startup_failed";
    public static final String RUNTIME_STATE_BOOTSTRAP_FAILED = "runtime.state_bootstrap_failed";
    public static final String RUNTIME_STATE_BACKEND_ENABLE_FAILED = "runtime.state_backend_enable_failed";
    public static final String RUNTIME_STATE_PACKAGE_CACHE_REBUILD_FAILED = "runtime.state_package_cache_rebuild_failed";
    public static final String RUNTIME_STATE_JOB_EXTRA_SKIPPED = "runtime.state_job_extra_skipped";
    // Firebase / remote config
    public static final String FIREBASE_INITIALIZE_FAILED = "firebase.initialize_failed";
    /**
     * Remote configuration and policy codes name the stage that rejected or failed, from
     * activation through signature, decrypt or schema, rollback, cache write and final apply.
     */
    public static final String REMOTE_CONFIG_ACTIVATE_FAILED = "remote_config.activate_failed";
    public static final String POLICY_REMOTE_FIELDS_INCOMPLETE = "policy.remote_fields_incomplete";
    public static final String POLICY_SIGNATURE_REJECTED = "policy.signature_rejected";
    /**
     * The line break sits only in the source; the value is one literal like the others.
     */
    public static final String POLICY_DECRYPT_OR_SCHEMA_REJECTED =
            "policy.decrypt_or_schema_rejected";
    public static final String POLICY_ROLLBACK_REJECTED = "policy.rollback_rejected";
    public static final String POLICY_CACHE_WRITE_FAILED = "policy.cache_write_failed";
    public static final String POLICY_VERIFIED_APPLY_REJECTED =
            "policy.verified_apply_rejected";
    public static final String UPDATE_URL_OPEN_FAILED = "update.url_open_failed";
    // Credential / account boundary
    public static final String CREDENTIAL_HOST_SERVICE_VISIBLE_TO_GUEST =
            "credential.host_service_visible_to_guest";
    /**
     * The credential codes record guest and host account surfaces seen on the wrong side, and
     * failures in the embedded setup flow.
     */
    public static final String CREDENTIAL_GUEST_PROVIDER_MISSING = "credential.guest_provider_missing";
    public static final String CREDENTIAL_HOST_FALLBACK_ATTEMPTED = "credential.host_fallback_attempted";
    public static final String CREDENTIAL_EMBEDDED_SETUP_WEB_ERROR = "credential.embedded_setup_web_error";
    public static final String CREDENTIAL_EMBEDDED_SETUP_HTTP_ERROR = "credential.embedded_setup_http_error";
    public static final String CREDENTIAL_EMBEDDED_SETUP_RENDERER_FAILED = "credential.embedded_setup_renderer_failed";
    public static final String CREDENTIAL_LOGIN_RESULT_ROUTE_MISMATCH = "credential.login_result_route_mismatch";
    public static final String CREDENTIAL_HOST_ACCOUNT_SURFACE_VISIBLE = "credential.host_account_surface_visible";
    // Framework transaction invariants
    public static final String ACTIVITY_TRANSACTION_PROXY_FAILED = "activity.transaction_proxy_failed";
    /**
     * Values must stay within lowercase letters, digits, '.', '_' and '-', at 3 to 120 characters.
     * Otherwise normalizeCode alters them and the stored code no longer equals the constant.
     */
    public static final String ACTIVITY_CONFIGURATION_DISPATCH_MISMATCH = "activity.configuration_dispatch_mismatch";
    public static final String INPUT_METHOD_INJECTION_FAILED = "input_method.injection_failed";
    // Binder identity / framework map completeness
    public static final String BINDER_IDENTITY_PROXY_GAP = "binder.identity_proxy_gap";

    /**
     * Private constructor: the class only holds constants and is never instantiated.
     */
    private AnomalyCodes() {
    }
}
