/*
 * Connects the host process to Firebase once per process. initialize sets up Crashlytics and
 * Analytics, points RuntimeAnomaly and LaunchTracker at them, starts the crash and diagnostic
 * uploaders and configures Remote Config. It then applies any already-activated signed policy and
 * registers onPolicyFetchRequested with HostUpdateManager, so later checks fetch and activate
 * Remote Config and end in handleActivatedPolicy and applySignedPolicy. A policy is read only when
 * both keys come from the server; it is Base64-decoded, size-checked and passed to
 * SpacePolicyStore, and its buffers are zeroed afterwards. The only shared state is the
 * initialized flag and a main-looper Handler for delayed guest launch scans.
 */
package com.multi.appspace.app.product;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;
import com.multi.appspace.runtime.client.diagnostics.DiagnosticEvent;
import com.multi.appspace.runtime.client.diagnostics.RuntimeAnomaly;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public final class FirebasePolicyControl {

    private static final String TAG = "FirebaseControl";
    private static final String POLICY_FETCH_EVENT = "policy_fetch";
    private static final String STATUS_KEY = "status";
    /**
     * Remote Config keys for the Base64 policy and its Base64 signature. Both get empty defaults
     * in initialize, and readSignedPolicy decides whether they were fetched by the value source,
     * not by emptiness.
     */
    private static final String HPE1_POLICY_KEY = "nte_policy_hpe1_b64";
    private static final String SIGNATURE_KEY = "nte_policy_signature_b64";
    /**
     * Delays after a guest launch event: successful launches are scanned at 2 s and at 8 s, and
     * failed ones immediately and again at 1.5 s.
     */
    private static final long LAUNCH_FINAL_DELAY_MS = 8_000L;
    private static final long LAUNCH_WINDOW_DELAY_MS = 2_000L;
    private static final long RESCAN_DELAY_MS = 1_500L;
    /**
     * Bound to the main looper, so every delayed scan runs on the main thread whichever thread
     * reported the launch event.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Read and written only inside the synchronized initialize, so the class lock guards it.
     */
    private static boolean initialized;

    private FirebasePolicyControl() {
    }

    public static synchronized void initialize(Application application) {
        if (initialized) {
            return;
        }
        // Set before any work is done, so an initialization that fails or returns early is never
        // retried by a later call, and the fallback policy stays in effect.
        initialized = true;
        // Runs ahead of every Firebase step, so HostUpdateManager is initialized even when
        // Firebase setup bails out below.
        HostUpdateManager.initialize(application);
        Log.i(TAG, "Initializing Firebase control plane for " + application.getPackageName());
        try {
            FirebaseApp app = FirebaseApp.initializeApp(application);
            // initializeApp returns null when no Firebase options are configured. The anomaly is
            // then reported and none of the Firebase hooks below are installed.
            if (app == null) {
                Log.w(TAG, "Firebase options unavailable; using baked-in/last-good HPE1 policy");
                RuntimeAnomaly.reportCurrentStack("firebase.initialize_failed",
                        RuntimeAnomaly.Severity.ERROR,
                        DiagnosticEvent.builder()
                                .operation("firebase_initialize_app")
                                .errorCode("options_unavailable")
                                .fallback("baked_in_or_last_good")
                                .build());
                return;
            }
            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(application);
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.setCrashlyticsCollectionEnabled(true);
            crashlytics.setCustomKey("host_package", application.getPackageName());
            // Persisted anomaly reports found by RuntimeAnomaly trigger an upload drain through
            // onPersistedReportFound.
            RuntimeAnomaly.setBackend((version, report) ->
                    onPersistedReportFound(application, analytics, crashlytics, version, report));
            RuntimeAnomalyUploader.installSpoolObservers(application, analytics, crashlytics);
            DiagnosticSpool.refresh(application, analytics, crashlytics, "firebase_init");
            RuntimeAnomalyUploader.requestDrain(application, analytics, crashlytics, "firebase_init");
            installGuestLaunchMonitor(application, analytics, crashlytics);
            CrashReportDrain.drainForTrigger(application, crashlytics, "firebase_init");
            GuestCoverageUploader.scheduleDrain(application, analytics, crashlytics, "firebase_init");
            GuestNativeCrashUpload.scheduleUpload(application, crashlytics, "firebase_init");
            StubJobMonitorUploader.triggerDrain(application, analytics, crashlytics, "firebase_init");
            FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
            // A fetch gives up after 15 s. fetchAndActivate reuses cached values younger than 900
            // s (15 minutes), while the manual path passes 0 to fetch to bypass that interval.
            FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder()
                    .setFetchTimeoutInSeconds(15L)
                    .setMinimumFetchIntervalInSeconds(900L)
                    .build();
            remoteConfig.setConfigSettingsAsync(settings);
            // The empty defaults give both keys a default-sourced value, which isRemoteValue
            // rejects, so an unfetched config reads as no policy rather than as half a policy.
            Map<String, Object> defaults = new HashMap<>();
            defaults.put(HPE1_POLICY_KEY, "");
            defaults.put(SIGNATURE_KEY, "");
            remoteConfig.setDefaultsAsync(defaults);
            // Startup passes reportStatus=false, so a missing policy logs no analytics event. A
            // rejected policy is caught and reported here. The finally still uploads pending crash
            // reports, and the update handler and background check below still run, so a later
            // fetch can replace the activated config.
            try {
                applySignedPolicy(application, analytics, crashlytics, remoteConfig,
                        "firebase-hpe1-activated", false);
            } catch (Throwable throwable) {
                Log.w(TAG, "Activated signed HPE1 policy rejected at startup; using baked-in/last-good HPE1 policy",
                        throwable);
                reportInitializeFailure(throwable);
            } finally {
                uploadPendingCrashReports(application, analytics, crashlytics, "firebase_init");
            }
            // Each check that HostUpdateManager routes here is handled by onPolicyFetchRequested,
            // which branches on the check mode and answers through the given callback.
            HostUpdateManager.setUpdateHandler((mode, callback) ->
                    onPolicyFetchRequested(application, analytics, crashlytics, remoteConfig, mode, callback));
            HostUpdateManager.checkInBackground(null);
        } catch (Throwable throwable) {
            Log.e(TAG, "Firebase initialization failed; using baked-in/last-good HPE1 policy", throwable);
            reportInitializeFailure(throwable);
        }
    }

    /**
     * Used by both the outer catch and the catch around the startup apply. It attaches the
     * throwable and the baked_in_or_last_good fallback.
     */
    private static void reportInitializeFailure(Throwable throwable) {
        RuntimeAnomaly.report("firebase.initialize_failed", RuntimeAnomaly.Severity.ERROR, throwable,
                DiagnosticEvent.builder()
                        .operation("firebase_control_plane_init")
                        .fallback("baked_in_or_last_good")
                        .build());
    }

    /**
     * Each LaunchTracker event first refreshes DiagnosticSpool with a trigger tagged by stage,
     * package and user, e.g. package pkg and user 10 give guest_launch:<stage>:pkg:u10. It then
     * schedules crash scans whose timing depends on isFailure.
     */
    private static void installGuestLaunchMonitor(Application application,
                                                  FirebaseAnalytics analytics,
                                                  FirebaseCrashlytics crashlytics) {
        LaunchTracker.setBackend((context, event) -> {
            DiagnosticSpool.refresh(context, analytics, crashlytics,
                    "guest_launch:" + event.stage + ':' + event.packageName + ":u" + event.userId);
            // Failures are scanned at once and again after RESCAN_DELAY_MS, then the lambda
            // returns so the launch-window scans are not also scheduled.
            if (event.isFailure) {
                scheduleGuestLaunchScan(context, analytics, crashlytics, event, "failure_immediate", 0L);
                scheduleGuestLaunchScan(context, analytics, crashlytics, event,
                        "failure_rescan", RESCAN_DELAY_MS);
                return;
            }
            scheduleGuestLaunchScan(context, analytics, crashlytics, event,
                    "launch_window_first", LAUNCH_WINDOW_DELAY_MS);
            scheduleGuestLaunchScan(context, analytics, crashlytics, event,
                    "launch_window_final", LAUNCH_FINAL_DELAY_MS);
        });
        Log.i(TAG, "Guest launch crash monitor installed for " + application.getPackageName());
    }

    /**
     * USER_INITIATED checks fetch with a zero cache interval and then activate in a separate step.
     * Every other mode uses fetchAndActivate under the 900 s minimum interval. The source string,
     * firebase-hpe1-manual or firebase-hpe1, follows the result into SpacePolicyStore and into the
     * callback.
     */
    private static void onPolicyFetchRequested(Application application,
                                               FirebaseAnalytics analytics,
                                               FirebaseCrashlytics crashlytics,
                                               FirebaseRemoteConfig remoteConfig,
                                               HostUpdateManager.CheckMode mode,
                                               HostUpdateManager.PolicyCallback callback) {
        boolean manual = mode == HostUpdateManager.CheckMode.USER_INITIATED;
        String source = manual ? "firebase-hpe1-manual" : "firebase-hpe1";
        if (!manual) {
            remoteConfig.fetchAndActivate().addOnCompleteListener(result -> onBackgroundFetchComplete(
                    analytics, crashlytics, callback, source, application, remoteConfig, result));
            return;
        }
        remoteConfig.fetch(0L).addOnCompleteListener(result -> onManualFetchComplete(
                analytics, crashlytics, callback, source, remoteConfig, application, result));
    }

    /**
     * First step of the manual chain. A failed fetch goes to onRemoteConfigFailure and stops
     * there; a successful fetch is activated, and that result arrives in onManualActivateComplete.
     */
    private static void onManualFetchComplete(FirebaseAnalytics analytics,
                                              FirebaseCrashlytics crashlytics,
                                              HostUpdateManager.PolicyCallback callback,
                                              String source,
                                              FirebaseRemoteConfig remoteConfig,
                                              Application application,
                                              Task<Void> result) {
        Log.i(TAG, "Remote Config manual fetch completed success=" + result.isSuccessful());
        if (!result.isSuccessful()) {
            onRemoteConfigFailure(analytics, crashlytics, callback, source, result.getException(),
                    "Remote Config manual fetch failed");
            return;
        }
        remoteConfig.activate().addOnCompleteListener(activation -> onManualActivateComplete(
                analytics, crashlytics, callback, source, application, remoteConfig, activation));
    }

    /**
     * Beyond success, the Boolean from fetchAndActivate is not inspected, so the activated policy
     * is applied again even when nothing new was activated.
     */
    private static void onBackgroundFetchComplete(FirebaseAnalytics analytics,
                                                  FirebaseCrashlytics crashlytics,
                                                  HostUpdateManager.PolicyCallback callback,
                                                  String source,
                                                  Application application,
                                                  FirebaseRemoteConfig remoteConfig,
                                                  Task<Boolean> result) {
        Log.i(TAG, "Remote Config background fetch completed success=" + result.isSuccessful());
        if (!result.isSuccessful()) {
            onRemoteConfigFailure(analytics, crashlytics, callback, source, result.getException(),
                    "Remote Config background fetch failed");
            return;
        }
        handleActivatedPolicy(application, analytics, crashlytics, remoteConfig, callback, source);
    }

    /**
     * Last step of the manual chain. Like the background path, it reads the activated config again
     * whether or not activate changed anything.
     */
    private static void onManualActivateComplete(FirebaseAnalytics analytics,
                                                 FirebaseCrashlytics crashlytics,
                                                 HostUpdateManager.PolicyCallback callback,
                                                 String source,
                                                 Application application,
                                                 FirebaseRemoteConfig remoteConfig,
                                                 Task<Boolean> result) {
        Log.i(TAG, "Remote Config manual activate completed success=" + result.isSuccessful());
        if (!result.isSuccessful()) {
            onRemoteConfigFailure(analytics, crashlytics, callback, source, result.getException(),
                    "Remote Config manual activate failed");
            return;
        }
        handleActivatedPolicy(application, analytics, crashlytics, remoteConfig, callback, source);
    }

    /**
     * Success, including the no-policy case where applySignedPolicy returns null, calls onFetched
     * with no error. Any throwable is logged to Crashlytics by class name and passed to onFetched
     * as the error. The first argument is always null here, so no policy object travels back
     * through the callback.
     */
    private static void handleActivatedPolicy(Application application,
                                              FirebaseAnalytics analytics,
                                              FirebaseCrashlytics crashlytics,
                                              FirebaseRemoteConfig remoteConfig,
                                              HostUpdateManager.PolicyCallback callback,
                                              String source) {
        try {
            applySignedPolicy(application, analytics, crashlytics, remoteConfig, source, true);
            callback.onFetched(null, source, null);
        } catch (Throwable throwable) {
            Log.w(TAG, "Remote signed HPE1 policy rejected", throwable);
            crashlytics.log("Remote signed HPE1 policy rejected: " + throwable.getClass().getSimpleName());
            // Every PolicyRejectedException in this class is thrown only after its cause has been
            // reported as a status event or an anomaly. Only other failures, such as empty,
            // non-Base64 or oversized values, raise the CRITICAL anomaly here. Since the marker
            // subclasses IllegalArgumentException, the check has to name the subclass.
            if (!(throwable instanceof PolicyRejectedException)) {
                RuntimeAnomaly.report("policy.decrypt_or_schema_rejected",
                        RuntimeAnomaly.Severity.CRITICAL, throwable,
                        DiagnosticEvent.builder()
                                .operation("apply_activated_policy")
                                .policySource(source)
                                .fallback("last_good")
                                .build());
            }
            callback.onFetched(null, source, throwable);
        }
    }

    /**
     * A task that failed without an exception still yields an IOException carrying the message, so
     * the callback always gets a non-null error. A remote_config_failed status event is logged as
     * well.
     */
    private static void onRemoteConfigFailure(FirebaseAnalytics analytics,
                                              FirebaseCrashlytics crashlytics,
                                              HostUpdateManager.PolicyCallback callback,
                                              String source,
                                              Throwable error,
                                              String message) {
        if (error == null) {
            error = new IOException(message);
        }
        Log.w(TAG, message, error);
        crashlytics.log(message + "; authenticated last-good retained");
        reportPolicyStatus(analytics, "remote_config_failed");
        callback.onFetched(null, source, error);
    }

    /**
     * Returns null when no remote policy is present, logging not_configured only when reportStatus
     * is true. Otherwise it throws on any rejection and returns the active policy on success. Two
     * gates must pass in order: SpacePolicyStore.applySignedPolicy with the raw bytes and the
     * source, then HostUpdateManager.acceptRemotePolicy on the AppUpdateInfo that
     * SpacePolicyStore.applyActivePolicy returns for the baseline.
     */
    private static AppUpdateInfo applySignedPolicy(Application application,
                                                   FirebaseAnalytics analytics,
                                                   FirebaseCrashlytics crashlytics,
                                                   FirebaseRemoteConfig remoteConfig,
                                                   String source,
                                                   boolean reportStatus) {
        SignedPolicyPayload payload = readSignedPolicy(remoteConfig);
        if (payload == null) {
            Log.i(TAG, "No activated signed HPE1 policy; retaining baked-in/last-good policy");
            if (reportStatus) {
                reportPolicyStatus(analytics, "not_configured");
            }
            return null;
        }
        try {
            if (!SpacePolicyStore.applySignedPolicy(application, payload.policyPayload,
                    payload.policySignature, source)) {
                reportPolicyStatus(analytics, "signature_or_schema_rejected");
                throw new PolicyRejectedException("signed HPE1 policy was rejected");
            }
            AppUpdateInfo activePolicy = SpacePolicyStore.applyActivePolicy(application,
                    AppUpdateInfo.createBaseline(1010, "1.0.10-api36-runtime-profile"));
            // A policy that HostUpdateManager refuses is reported as a CRITICAL anomaly before the
            // throw, which is why handleActivatedPolicy does not report it again.
            if (!HostUpdateManager.acceptRemotePolicy(activePolicy, source)) {
                RuntimeAnomaly.reportCurrentStack("policy.verified_apply_rejected",
                        RuntimeAnomaly.Severity.CRITICAL,
                        DiagnosticEvent.builder()
                                .operation("apply_verified_host_update_policy")
                                .policySource(source)
                                .build());
                throw new PolicyRejectedException("verified host update policy was rejected");
            }
            crashlytics.log("Signed HPE1 policy applied");
            reportPolicyStatus(analytics, "applied");
            return activePolicy;
        } finally {
            // Zeroes the decoded payload and signature arrays whether the apply returned or threw,
            // so their contents are cleared once this call ends.
            payload.wipe();
        }
    }

    /**
     * Returns null only when neither key is server-sourced. Having one key without the other is
     * reported and thrown as PolicyRejectedException, and empty, non-Base64 or out-of-range values
     * throw a plain IllegalArgumentException.
     */
    private static SignedPolicyPayload readSignedPolicy(FirebaseRemoteConfig remoteConfig) {
        Map<String, FirebaseRemoteConfigValue> allValues = remoteConfig.getAll();
        boolean hasPayload = isRemoteValue(allValues, HPE1_POLICY_KEY);
        boolean hasSignature = isRemoteValue(allValues, SIGNATURE_KEY);
        if (!hasPayload && !hasSignature) {
            return null;
        }
        if (!hasPayload || !hasSignature) {
            RuntimeAnomaly.reportCurrentStack("policy.remote_fields_incomplete",
                    RuntimeAnomaly.Severity.CRITICAL,
                    DiagnosticEvent.builder()
                            .operation("read_remote_config_envelope")
                            .errorCode(hasPayload ? "signature_missing" : "payload_missing")
                            .fallback("last_good")
                            .build());
            throw new PolicyRejectedException("signed policy Remote Config fields are incomplete");
        }
        // trim removes only surrounding whitespace; the basic Base64 decoder below still rejects
        // line breaks or any other non-alphabet character inside the value.
        String payloadBase64 = remoteConfig.getString(HPE1_POLICY_KEY).trim();
        String signatureBase64 = remoteConfig.getString(SIGNATURE_KEY).trim();
        // A value that is server-sourced but blank fails here, even though the source check has
        // already passed.
        if (payloadBase64.length() == 0 || signatureBase64.length() == 0) {
            throw new IllegalArgumentException("signed policy Remote Config values are empty");
        }
        byte[] payload;
        byte[] signature;
        try {
            payload = Base64.getDecoder().decode(payloadBase64);
            signature = Base64.getDecoder().decode(signatureBase64);
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException("signed policy Remote Config Base64 is invalid", exception);
        }
        // Payload at most 512 KiB, signature at most 1 KiB.
        if (payload.length <= 0 || payload.length > 524288
                || signature.length <= 0 || signature.length > 1024) {
            throw new IllegalArgumentException("signed policy Remote Config lengths are invalid");
        }
        return new SignedPolicyPayload(payload, signature);
    }

    /**
     * A key missing from getAll also counts as not remote.
     */
    private static boolean isRemoteValue(Map<String, FirebaseRemoteConfigValue> allValues, String key) {
        FirebaseRemoteConfigValue value = allValues.get(key);
        // Source 2 means the value came from the fetched remote config, not a default.
        return value != null && value.getSource() == 2;
    }

    /**
     * Only the version reaches the drain, as its trigger label; e.g. version 7 gives persisted:7.
     */
    private static void onPersistedReportFound(Application application,
                                               FirebaseAnalytics analytics,
                                               FirebaseCrashlytics crashlytics,
                                               String version,
                                               File report) {
        RuntimeAnomalyUploader.requestDrain(application, analytics, crashlytics, "persisted:" + version);
    }

    /**
     * Builds a trigger such as guest_launch_failure_rescan:<stage>:pkg:u10 and runs
     * scanGuestCrashes with it. A delay of zero or less runs the scan synchronously on the calling
     * thread; any other delay posts it to the main looper.
     */
    private static void scheduleGuestLaunchScan(Context context,
                                                FirebaseAnalytics analytics,
                                                FirebaseCrashlytics crashlytics,
                                                LaunchTracker.LaunchCrashEvent event,
                                                String phase,
                                                long delayMs) {
        String trigger = "guest_launch_" + phase + ':' + event.stage + ':'
                + event.packageName + ":u" + event.userId;
        Runnable scan = () -> scanGuestCrashes(context, crashlytics, trigger, analytics);
        if (delayMs <= 0L) {
            scan.run();
            return;
        }
        mainHandler.postDelayed(scan, delayMs);
    }

    /**
     * The upload is not started here. It is queued through ExitLedgerCollector.whenDone, which
     * runs it from its completion callback.
     */
    private static void uploadContainerExitInfo(Context context,
                                                FirebaseAnalytics analytics,
                                                FirebaseCrashlytics crashlytics,
                                                String trigger) {
        ExitLedgerCollector.whenDone(
                () -> ContainerExitInfoUpload.scheduleUpload(context, analytics, crashlytics, trigger));
    }

    /**
     * Queued behind the same ExitLedgerCollector.whenDone gate as the exit-info upload, with the
     * same trigger.
     */
    private static void uploadDiagnosticIncidents(Context context,
                                                  FirebaseAnalytics analytics,
                                                  FirebaseCrashlytics crashlytics,
                                                  String trigger) {
        ExitLedgerCollector.whenDone(
                () -> DiagnosticIncidentUpload.startBackgroundUpload(context, analytics, crashlytics, trigger));
    }

    /**
     * Exit info is queued first, then diagnostic incidents, both labelled with the caller's
     * trigger.
     */
    private static void uploadPendingCrashReports(Context context,
                                                  FirebaseAnalytics analytics,
                                                  FirebaseCrashlytics crashlytics,
                                                  String trigger) {
        uploadContainerExitInfo(context, analytics, crashlytics, trigger);
        uploadDiagnosticIncidents(context, analytics, crashlytics, trigger);
    }

    /**
     * Each guest launch scan drains crash reports and coverage for the same trigger, matching the
     * startup calls in initialize.
     */
    private static void scanGuestCrashes(Context context,
                                         FirebaseCrashlytics crashlytics,
                                         String trigger,
                                         FirebaseAnalytics analytics) {
        CrashReportDrain.drainForTrigger(context, crashlytics, trigger);
        GuestCoverageUploader.scheduleDrain(context, analytics, crashlytics, trigger);
    }

    /**
     * Every policy outcome logs one policy_fetch analytics event. Its status parameter is applied,
     * not_configured, signature_or_schema_rejected or remote_config_failed.
     */
    private static void reportPolicyStatus(FirebaseAnalytics analytics, String status) {
        Bundle params = new Bundle();
        params.putString(STATUS_KEY, status);
        analytics.logEvent(POLICY_FETCH_EVENT, params);
    }

    /**
     * Holds the decoded bytes only from readSignedPolicy until the finally block in
     * applySignedPolicy. The arrays are stored by reference, so wipe clears the very buffers that
     * were passed to SpacePolicyStore.
     */
    private static final class SignedPolicyPayload {
        final byte[] policyPayload;
        final byte[] policySignature;

        SignedPolicyPayload(byte[] payload, byte[] signature) {
            this.policyPayload = payload;
            this.policySignature = signature;
        }

        void wipe() {
            Arrays.fill(policyPayload, (byte) 0);
            Arrays.fill(policySignature, (byte) 0);
        }
    }

    /**
     * Marks rejections whose cause has already been reported, letting handleActivatedPolicy skip
     * its generic anomaly. As an IllegalArgumentException it is still caught by the catch
     * (Throwable) handlers above.
     */
    private static final class PolicyRejectedException extends IllegalArgumentException {
        PolicyRejectedException(String message) {
            super(message);
        }
    }
}
