/*
 * Catalogues which framework binder interface methods exist in this process and records
 * invocations that carry guest identity or fall back to passthrough, then persists both as one
 * bounded JSON snapshot. enumerateFrameworkInterface builds the method catalogue from a hook
 * host's base interface. The record entry points add gap entries keyed by service, signature hash
 * and proxy state, and derive identity signals from per-method MethodInfo that is cached after
 * first use. configureGuest and the reset methods set the role and the guest identity used for
 * matching, and every record path returns early until one of them has set armed. Both maps are
 * guarded by LOCK, while snapshot writes and anomaly reports run on a single daemon executor
 * thread, throttled by scheduleSnapshot and deduplicated and capped by enqueueGapReport.
 */
package com.multi.appspace.runtime.client.diagnostics;

import android.content.ComponentName;
import android.os.Build;
import android.os.IBinder;

import com.multi.appspace.runtime.client.core.SpaceRuntime;
import com.multi.appspace.runtime.client.hook.base.HookBinding;
import com.multi.appspace.runtime.client.hook.base.HookDisposition;
import com.multi.appspace.runtime.client.hook.base.HookHost;
import com.multi.appspace.runtime.client.hook.base.HookNames;
import com.multi.appspace.runtime.client.hook.base.ProxyResult;
import com.multi.appspace.runtime.helper.utils.LogHelper;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All state is static, so there is one audit per process, and the private constructor below keeps
 * the class from being instantiated.
 */
public final class FrameworkIdentityAudit {

    /**
     * MAGIC and SCHEMA_VERSION head every snapshot. MAX_PAYLOAD_BYTES, 524288, bounds the UTF-8
     * encoded snapshot, and buildSnapshotBytes throws rather than exceed it.
     */
    public static final String MAGIC = "APP_SPACE_FRAMEWORK_IDENTITY_BOUNDARY";
    public static final int SCHEMA_VERSION = 1;
    public static final int MAX_PAYLOAD_BYTES = 512 * 1024;

    private static final String LOG_TAG = "FrameworkIdentityAudit";
    /**
     * Caps the catalogue and the gap map. Once a cap is reached, new keys are only counted in
     * droppedMethods or droppedGaps.
     */
    private static final int MAX_METHOD_ENTRIES = 2048;
    private static final int MAX_GAP_ENTRIES = 64;
    /**
     * Bounds the number of distinct dedup keys held in reportedKeys. Reports beyond that are only
     * counted in reportLimited.
     */
    private static final int MAX_ENQUEUED_REPORTS = 32;
    /**
     * Budget for the methods array alone (430 KiB), leaving room in the 512 KiB payload for header
     * fields and all gaps.
     */
    private static final int MAX_METHOD_PAYLOAD_BYTES = 440320;
    /**
     * A snapshot waits at least 750 ms, and aims for 30 s after the previous successful persist.
     */
    private static final long MIN_SNAPSHOT_DELAY_MS = 750L;
    private static final long SNAPSHOT_INTERVAL_MS = 30_000L;

    /**
     * tracking gates snapshot scheduling and is true only while a non-empty guest package is
     * configured. armed gates every record path.
     */
    private static volatile boolean tracking;
    private static volatile boolean armed;

    private static final Object LOCK = new Object();

    /**
     * Both maps are read and written only under LOCK. Their insertion order is not relied on,
     * because snapshots re-sort them.
     */
    private static final LinkedHashMap<String, MethodEntry> methodEntries = new LinkedHashMap<>();
    private static final LinkedHashMap<String, GapEntry> gapEntries = new LinkedHashMap<>();
    /**
     * Holds the dedup keys of queued reports, so each key is reported at most once until
     * configureGuest clears the set.
     */
    private static final Set<String> reportedKeys = ConcurrentHashMap.newKeySet();
    /**
     * Per-Method cache of parameter analysis, so reflection on a hot binder method happens once.
     */
    private static final ConcurrentHashMap<Method, MethodInfo> methodInfoCache = new ConcurrentHashMap<>();

    /**
     * True from a successful schedule until the scheduled flush starts, so at most one flush is
     * pending at a time.
     */
    private static final AtomicBoolean snapshotScheduled = new AtomicBoolean();
    /**
     * Monotonic time, from nowMillis, of the last successful persist. A value of 0 means none yet
     * and selects the minimum delay.
     */
    private static final AtomicLong lastSnapshotAtMs = new AtomicLong();

    /**
     * These counters are written into every snapshot, so truncation and rate limiting stay
     * visible.
     */
    private static final AtomicInteger droppedMethods = new AtomicInteger();
    private static final AtomicInteger droppedGaps = new AtomicInteger();
    private static final AtomicInteger reportLimited = new AtomicInteger();

    /**
     * Identity fields are volatile and read without LOCK by the record paths and the snapshot
     * builder.
     */
    private static volatile String processRole = "UNKNOWN";
    private static volatile String hostPackage = "";
    private static volatile String guestPackage = "";
    private static volatile String guestProcess = "";
    private static volatile int vuid = -1;
    private static volatile int baseVuid = -1;

    private FrameworkIdentityAudit() {
    }

    /**
     * Adds each non-static interface method of the hook host's base object under serviceName. For
     * each method it notes whether a hook is registered by name and whether an exact binding with
     * a contract exists. A failure is logged with only its class name and swallowed, so hook setup
     * is never interrupted.
     */
    public static void enumerateFrameworkInterface(String serviceName, HookHost<?> hook) {
        try {
            if (isEmpty(serviceName) || hook == null || hook.getBaseInterface() == null) {
                return;
            }
            List<Method> methods = interfaceMethods(hook.getBaseInterface());
            synchronized (LOCK) {
                for (Method method : methods) {
                    String signature = methodSignature(method);
                    // The key joins service and full signature, so enumerating the same service
                    // again updates existing entries instead of duplicating them.
                    String key = serviceName + "|" + signature;
                    MethodEntry existing = methodEntries.get(key);
                    boolean byName = hook.findHook(method.getName()) != null;
                    HookBinding exactBinding = hook.bindingFor(method);
                    boolean byExact = exactBinding != null;
                    String contractDisposition = byExact ? exactBinding.getContract().getDisposition().name() : "";
                    String contractVariant = byExact ? exactBinding.getContract().getVariant() : "";
                    String contractEvidence = byExact ? exactBinding.getContract().describeEvidence() : "";
                    // On a repeat sighting the flags are only ORed in, so a method once seen as
                    // hooked stays marked. Contract fields are replaced only when an exact binding
                    // is found this time.
                    if (existing != null) {
                        existing.registeredByName |= byName;
                        existing.registeredByExact |= byExact;
                        if (byExact) {
                            existing.contractDisposition = contractDisposition;
                            existing.contractVariant = contractVariant;
                            existing.contractEvidence = contractEvidence;
                        }
                        continue;
                    }
                    // When the cap is reached, new methods are only counted, while methods already
                    // stored keep updating in the branch above.
                    if (methodEntries.size() >= MAX_METHOD_ENTRIES) {
                        droppedMethods.incrementAndGet();
                        continue;
                    }
                    methodEntries.put(key, new MethodEntry(serviceName, method.getName(),
                            typeName(method.getReturnType()), describeParameterTypes(method),
                            hashSignature(signature), byName, byExact, contractDisposition,
                            contractVariant, contractEvidence, describeSignalTypes(method.getParameterTypes())));
                }
            }
            // This has no effect unless a guest is being tracked.
            scheduleSnapshot();
        } catch (Throwable throwable) {
            LogHelper.warn(LOG_TAG, "unable to enumerate framework interface service=%s error=%s",
                    serviceName, throwable.getClass().getName());
        }
    }

    /**
     * Installs the guest identity used for argument matching. Package and process are sanitized to
     * 256 characters, so later comparisons use the sanitized form.
     */
    static void configureGuest(String guestPackageName, String guestProcessName, int guestVuid, int guestBaseVuid) {
        refreshHostPackage();
        String nextPackage = sanitize(guestPackageName, 256);
        String nextProcess = sanitize(guestProcessName, 256);
        // A different guest identity invalidates the gaps collected so far.
        boolean reset = tracking && (!nextPackage.equals(guestPackage)
                || !nextProcess.equals(guestProcess) || guestVuid != vuid);
        // Clears gaps, dedup keys and gap counters but keeps the method catalogue. A change of
        // baseVuid alone, or any call while tracking is false, keeps existing gaps.
        if (reset) {
            synchronized (LOCK) {
                gapEntries.clear();
            }
            reportedKeys.clear();
            droppedGaps.set(0);
            reportLimited.set(0);
            // Zeroing the last persist time makes the next snapshot use the 750 ms minimum delay.
            lastSnapshotAtMs.set(0L);
        }
        guestPackage = nextPackage;
        guestProcess = nextProcess;
        vuid = guestVuid;
        baseVuid = guestBaseVuid;
        // An empty sanitized package leaves tracking off, so nothing is scheduled or persisted for
        // this process, although recording stays armed.
        tracking = !isEmpty(guestPackage);
        armed = true;
        // The role is derived from the guest package: packages matched by isGoogleFamily get
        // GUEST_GMS, and any other package gets GUEST_APP.
        processRole = isGoogleFamily(guestPackage) ? "GUEST_GMS" : "GUEST_APP";
        scheduleSnapshot();
    }

    /**
     * Arms recording in the host main role with no guest identity.
     */
    static void resetToHostMain() {
        resetState("HOST_MAIN");
    }

    /**
     * Arms recording in the SERVER_X role with no guest identity.
     */
    static void resetToRuntimeServer() {
        resetState("SERVER_X");
    }

    /**
     * Clears guest identity and sets both vuids to -1, so no argument can match and tracking stops
     * scheduling snapshots. Collected entries and counters are kept.
     */
    private static void resetState(String role) {
        refreshHostPackage();
        armed = true;
        tracking = false;
        processRole = role;
        guestPackage = "";
        guestProcess = "";
        vuid = -1;
        baseVuid = -1;
    }

    /**
     * Ignores results whose state is inactive. Passthrough, disabled-proxy, declined-adapter and
     * fallback outcomes are forced into a gap entry even when no identity signal or contract
     * detail is present.
     */
    public static void recordInvocation(String serviceName, Method method, Object[] args, ProxyResult outcome) {
        if (outcome == null || !outcome.state().isActive()) {
            return;
        }
        HookDisposition disposition = outcome.disposition();
        boolean forceState = outcome.isPassthrough()
                || outcome.state() == ProxyResult.ProxyState.PROXY_DISABLED
                || outcome.state() == ProxyResult.ProxyState.ADAPTER_DECLINED
                || outcome.state().isFallback();
        recordInvocationDetails(serviceName, method, args, outcome.state().name(),
                disposition == null ? "" : disposition.name(), outcome.adapterId(),
                HookNames.handlerName(outcome.binding()), forceState);
    }

    /**
     * The role UNKNOWN makes buildContractDetails add nothing, and forceState is false. Such a
     * call is therefore kept only when its arguments or parameter types carry an identity signal.
     */
    public static void recordUnhandledInvocation(String serviceName, Method method, Object[] args) {
        recordInvocationDetails(serviceName, method, args, ProxyResult.ProxyState.NO_CONTRACT_NO_PROXY.name(),
                "", "none", "UNKNOWN", false);
    }

    /**
     * Follow-up path for PROXY_DISABLED results that records how the physical call ended, through
     * its result or throwable, for the legacy passthrough methods.
     */
    public static void recordProxyOutcome(String serviceName, Method method, Object[] args,
                                          ProxyResult outcome, Object result, Throwable throwable) {
        if (!armed || isEmpty(serviceName) || method == null || outcome == null
                || outcome.state() != ProxyResult.ProxyState.PROXY_DISABLED) {
            return;
        }
        String handler = HookNames.handlerName(outcome.binding());
        ProxyDetails proxyDetails = buildContractDetails(serviceName, method, args,
                hostPackage, guestPackage,
                outcome.state().name(), handler);
        // Only the service and method pairs marked as legacy passthrough in buildContractDetails
        // continue past this check.
        if (!proxyDetails.legacyPassthrough) {
            return;
        }
        proxyDetails.addOutcome(method.getReturnType(), result, throwable);
        MethodInfo methodInfo = getMethodInfo(method);
        IdentitySignals signals = methodInfo.matchArgs(args, guestPackage, vuid, baseVuid);
        String state = outcome.state().name();
        // An enum name passes sanitize unchanged, so this key equals the one
        // recordInvocationDetails builds for the same call and state.
        String key = serviceName + "|" + methodInfo.signatureHash + "|" + state;
        long occurrence;
        synchronized (LOCK) {
            GapEntry entry = gapEntries.get(key);
            // An existing entry gets the outcome details merged in without its count being raised.
            // With no entry, nothing is stored, but the report below still goes out with
            // occurrence 1.
            if (entry != null) {
                entry.lastSeenAtMs = System.currentTimeMillis();
                entry.signals.merge(signals);
                entry.details.merge(proxyDetails);
                occurrence = entry.occurrenceCount;
            } else {
                occurrence = 1L;
            }
        }
        scheduleSnapshot();
        // The dedup key includes the detail string, so each distinct combination of argument
        // classes and outcome is reported once.
        enqueueGapReport(key + "|" + proxyDetails.toDetailString(), serviceName, method, methodInfo.signatureHash,
                signals, proxyDetails, state, outcome.disposition() == null ? "" : outcome.disposition().name(),
                outcome.adapterId(), handler, occurrence);
    }

    /**
     * Common path that merges an invocation into its gap entry, creates the entry on first sight
     * if the cap allows, requests sampled snapshots and reports the first sighting.
     */
    private static void recordInvocationDetails(String serviceName, Method method, Object[] args,
                                                String state, String disposition, String adapterId,
                                                String invocationRole, boolean forceState) {
        if (!armed || isEmpty(serviceName) || method == null) {
            return;
        }
        MethodInfo methodInfo = getMethodInfo(method);
        IdentitySignals signals = methodInfo.matchArgs(args, guestPackage, vuid, baseVuid);
        ProxyDetails proxyDetails = buildContractDetails(serviceName, method, args, hostPackage,
                guestPackage, state, invocationRole);
        // Returns when nothing is worth recording: no identity signal, no contract detail, and not
        // forced.
        if (!signals.hasAny() && !proxyDetails.hasDetails() && !forceState) {
            return;
        }
        String sanitizedState = sanitize(state, 128);
        String sanitizedDisposition = sanitize(disposition, 128);
        String sanitizedAdapter = sanitize(adapterId, 512);
        String sanitizedRole = sanitize(invocationRole, 64);
        // Entries aggregate per service, signature hash and state, so one method can hold several
        // entries, one for each proxy state it was seen in.
        String key = serviceName + "|" + methodInfo.signatureHash + "|" + sanitizedState;
        long now = System.currentTimeMillis();
        boolean first = false;
        long occurrence;
        synchronized (LOCK) {
            GapEntry entry = gapEntries.get(key);
            if (entry != null) {
                entry.lastSeenAtMs = now;
                entry.occurrenceCount++;
                entry.signals.merge(signals);
                entry.details.merge(proxyDetails);
                occurrence = entry.occurrenceCount;
            } else if (gapEntries.size() < MAX_GAP_ENTRIES) {
                gapEntries.put(key, new GapEntry(serviceName, method.getName(),
                        typeName(method.getReturnType()), methodInfo.parameterTypeNames,
                        methodInfo.signatureHash, now, signals, proxyDetails, sanitizedState,
                        sanitizedDisposition, sanitizedAdapter, sanitizedRole));
                first = true;
                occurrence = 1L;
            } else {
                droppedGaps.incrementAndGet();
                occurrence = 0L;
            }
        }
        if (isSampledCount(occurrence)) {
            scheduleSnapshot();
        }
        // Only the first sighting is reported. Legacy passthrough gaps are left to
        // recordProxyOutcome, which adds the call outcome before reporting.
        if (first && !proxyDetails.legacyPassthrough) {
            enqueueGapReport(key, serviceName, method, methodInfo.signatureHash, signals,
                    proxyDetails, sanitizedState, sanitizedDisposition, sanitizedAdapter,
                    sanitizedRole, occurrence);
        }
    }

    /**
     * Gathers contract detail only for PROXY_DISABLED calls whose handler role is SERVER_X, and
     * only for six service and method pairs; any other call gets an empty, non-legacy result.
     * Argument positions are fixed per method and read through argAt, so a short argument array
     * yields null-based details instead of throwing.
     */
    private static ProxyDetails buildContractDetails(String serviceName, Method method, Object[] args,
                                                     String host, String guest, String state,
                                                     String invocationRole) {
        ProxyDetails details = new ProxyDetails();
        if (method == null || !ProxyResult.ProxyState.PROXY_DISABLED.name().equals(state)
                || !"SERVER_X".equals(invocationRole)) {
            return details;
        }
        String methodName = method.getName();
        if ("package".equals(serviceName) && "getApplicationInfo".equals(methodName)) {
            details.markLegacyPassthrough();
            details.addPackageDetail("query", argAt(args, 0), host, guest);
            details.addDetail(describeNumericArg("flags", argAt(args, 1)));
            return details;
        }
        if ("package".equals(serviceName) && "checkPermission".equals(methodName)) {
            details.markLegacyPassthrough();
            details.addDetail(classifyPermission(argAt(args, 0)));
            details.addPackageDetail("target", argAt(args, 1), host, guest);
            return details;
        }
        if ("activity".equals(serviceName) && "addPackageDependency".equals(methodName)) {
            details.markLegacyPassthrough();
            details.addPackageDetail("dependency", argAt(args, 0), host, guest);
            return details;
        }
        if ("activity".equals(serviceName) && "setServiceForeground".equals(methodName)) {
            details.markLegacyPassthrough();
            details.addComponentDetail("component", argAt(args, 0), host, guest);
            details.addDetail(describeBinder("token", argAt(args, 1)));
            details.addDetail(argAt(args, 3) == null ? "notification_absent" : "notification_present");
            details.addDetail(describeBooleanOrIntArg("foreground_flag", argAt(args, 4)));
            return details;
        }
        if ("activity".equals(serviceName) && "publishService".equals(methodName)) {
            details.markLegacyPassthrough();
            details.addDetail(describeBinder("token", argAt(args, 0)));
            details.addDetail(describeBinder("binding", argAt(args, 1)));
            details.addDetail(describeBinder("service", argAt(args, 2)));
            return details;
        }
        if ("activity".equals(serviceName) && "serviceDoneExecuting".equals(methodName)) {
            details.markLegacyPassthrough();
            details.addDetail(describeBinder("token", argAt(args, 0)));
            details.addDetail(describeNumericArg("execution_type", argAt(args, 1)));
            details.addDetail(describeNumericArg("start_id", argAt(args, 2)));
            details.addDetail(describeNumericArg("execution_result", argAt(args, 3)));
            return details;
        }
        return details;
    }

    /**
     * A null array or an out-of-range index yields null, and each describe helper maps null to its
     * own label.
     */
    private static Object argAt(Object[] args, int index) {
        return args == null || index < 0 || index >= args.length ? null : args[index];
    }

    /**
     * The exact account-manager permission is checked before the prefix tests, because it would
     * otherwise fall under permission_android.
     */
    private static String classifyPermission(Object value) {
        if (!(value instanceof String) || isEmpty((String) value)) {
            return "permission_empty";
        }
        String permission = (String) value;
        if ("android.permission.ACCOUNT_MANAGER".equals(permission)) {
            return "permission_account_manager";
        }
        if (permission.startsWith("com.google")) {
            return "permission_google_private";
        }
        return permission.startsWith("android.permission.") ? "permission_android" : "permission_other";
    }

    /**
     * The ServiceRecord suffix is tested first, then any name containing BinderProxy. Only the
     * exact android.os.Binder class counts as local, so its subclasses fall to binder_other.
     */
    private static String describeBinder(String prefix, Object value) {
        if (value == null) {
            return prefix + "_null";
        }
        if (!(value instanceof IBinder)) {
            return prefix + "_not_binder";
        }
        String className = value.getClass().getName();
        if (className.endsWith(".ServiceRecord")) {
            return prefix + "_va_service_record";
        }
        if (className.contains("BinderProxy")) {
            return prefix + "_binder_proxy";
        }
        if ("android.os.Binder".equals(className)) {
            return prefix + "_local_binder";
        }
        return prefix + "_binder_other";
    }

    /**
     * Records only whether a Number is present, never its value. Null and other types both give
     * _missing.
     */
    private static String describeNumericArg(String prefix, Object value) {
        return prefix + (value instanceof Number ? "_number" : "_missing");
    }

    /**
     * Distinguishes how the foreground flag arrives. A boxed Boolean or Integer is recognized, and
     * anything else is null or other.
     */
    private static String describeBooleanOrIntArg(String prefix, Object value) {
        if (value instanceof Boolean) {
            return prefix + "_boolean";
        }
        if (value instanceof Integer) {
            return prefix + "_integer";
        }
        return prefix + (value == null ? "_null" : "_other");
    }

    // Snapshots are only requested on power-of-four occurrence counts.
    private static boolean isSampledCount(long occurrence) {
        // Occurrence 0, from a dropped gap, and counts above 1024 never schedule, so one entry
        // requests at most six snapshots.
        return occurrence == 1L || occurrence == 4L || occurrence == 16L
                || occurrence == 64L || occurrence == 256L || occurrence == 1024L;
    }

    /**
     * If two threads build MethodInfo at once, putIfAbsent keeps the first one stored, and both
     * callers return that same instance.
     */
    private static MethodInfo getMethodInfo(Method method) {
        MethodInfo info = methodInfoCache.get(method);
        if (info != null) {
            return info;
        }
        MethodInfo created = new MethodInfo(method);
        MethodInfo previous = methodInfoCache.putIfAbsent(method, created);
        return previous == null ? created : previous;
    }

    /**
     * Does nothing while no guest is tracked or a flush is already pending. The delay tops up the
     * time since the last persist to 30 s, but never goes below 750 ms.
     */
    private static void scheduleSnapshot() {
        if (!tracking || !snapshotScheduled.compareAndSet(false, true)) {
            return;
        }
        // Example: a persist 10 000 ms ago gives 30 000 - 10 000 = 20 000 ms. One 40 000 ms ago
        // gives a negative remainder, which is raised to 750 ms.
        long now = nowMillis();
        long previous = lastSnapshotAtMs.get();
        long delay = previous == 0L ? MIN_SNAPSHOT_DELAY_MS
                : Math.max(MIN_SNAPSHOT_DELAY_MS,
                SNAPSHOT_INTERVAL_MS - Math.max(0L, now - previous));
        try {
            executor().schedule(FrameworkIdentityAudit::flushSnapshot, delay, TimeUnit.MILLISECONDS);
        } catch (Throwable throwable) {
            // Clearing the flag lets a later event try scheduling again.
            snapshotScheduled.set(false);
            LogHelper.warn(LOG_TAG, "unable to schedule framework identity snapshot error=%s",
                    throwable.getClass().getName());
        }
    }

    /**
     * The flag is cleared before persisting, so events that arrive during the write can queue the
     * next flush.
     */
    private static void flushSnapshot() {
        snapshotScheduled.set(false);
        persistSnapshot();
    }

    /**
     * lastSnapshotAtMs advances only when the store accepts the bytes. After a failed write, the
     * next delay is still measured from the previous success.
     */
    private static void persistSnapshot() {
        try {
            if (!RuntimeAnomalyStore.persistIdentitySnapshot(buildSnapshotBytes())) {
                LogHelper.warn(LOG_TAG, "framework identity snapshot persistence unavailable");
            } else {
                lastSnapshotAtMs.set(nowMillis());
            }
        } catch (Throwable throwable) {
            LogHelper.warn(LOG_TAG, "framework identity snapshot serialization failed error=%s",
                    throwable.getClass().getName());
        }
    }

    /**
     * Copies both maps under LOCK and sorts and serializes the copies outside it, so recording
     * threads are blocked only for the copy.
     */
    private static byte[] buildSnapshotBytes() throws Exception {
        List<MethodEntry> methodSnapshot;
        List<GapEntry> gapSnapshot;
        synchronized (LOCK) {
            methodSnapshot = new ArrayList<>(methodEntries.values());
            gapSnapshot = new ArrayList<>(gapEntries.values());
        }
        // Methods are ordered by service, name and hash, giving a stable order. That matters
        // because budget trimming drops entries from the end.
        Collections.sort(methodSnapshot,
                Comparator.comparing((MethodEntry entry) -> getServiceName(entry))
                        .thenComparing(entry -> getMethodName(entry))
                        .thenComparing(entry -> getSignatureHash(entry)));
        // Gaps are ordered from least to most recently seen, with service and method name breaking
        // ties.
        Collections.sort(gapSnapshot,
                Comparator.comparingLong((GapEntry entry) -> getLastSeenAtMs(entry))
                        .thenComparing(entry -> getServiceName(entry))
                        .thenComparing(entry -> getMethod(entry)));

        JSONObject root = new JSONObject();
        root.put("magic", MAGIC);
        root.put("schemaVersion", SCHEMA_VERSION);
        root.put("generatedAtMs", System.currentTimeMillis());
        root.put("sdkInt", Build.VERSION.SDK_INT);
        root.put("manufacturer", sanitize(Build.MANUFACTURER, 128));
        root.put("model", sanitize(Build.MODEL, 128));
        root.put("processRole", processRole);
        root.put("guestPackage", guestPackage);
        root.put("guestProcess", guestProcess);
        root.put("vuid", vuid);
        root.put("baseVuid", baseVuid);
        root.put("totalMethodEntries", methodSnapshot.size());
        root.put("gapEntries", gapSnapshot.size());
        root.put("droppedMethods", droppedMethods.get());
        root.put("droppedGaps", droppedGaps.get());
        root.put("reportLimited", reportLimited.get());

        JSONArray methods = new JSONArray();
        int payloadDroppedMethods = 0;
        int serializedBytes = 0;
        // Each entry's JSON length plus one character for its separating comma is charged against
        // the method budget. An entry that does not fit is skipped, but a later, smaller entry can
        // still fit.
        for (MethodEntry entry : methodSnapshot) {
            JSONObject json = entry.toJson();
            int entryBytes = json.toString().length() + 1;
            if (serializedBytes + entryBytes > MAX_METHOD_PAYLOAD_BYTES) {
                payloadDroppedMethods++;
                continue;
            }
            methods.put(json);
            serializedBytes += entryBytes;
        }
        root.put("methodEntries", methods.length());
        root.put("payloadDroppedMethods", payloadDroppedMethods);
        root.put("methods", methods);

        JSONArray gaps = new JSONArray();
        for (GapEntry entry : gapSnapshot) {
            gaps.put(entry.toJson());
        }
        root.put("gaps", gaps);

        // Trim trailing method entries until the encoded payload fits.
        byte[] bytes = root.toString().getBytes(StandardCharsets.UTF_8);
        // Each pass removes the last kept method entry, updates the two counts in the header and
        // re-encodes. Gaps are never trimmed here.
        while (bytes.length > MAX_PAYLOAD_BYTES && methods.length() > 0) {
            methods.remove(methods.length() - 1);
            payloadDroppedMethods++;
            root.put("methodEntries", methods.length());
            root.put("payloadDroppedMethods", payloadDroppedMethods);
            bytes = root.toString().getBytes(StandardCharsets.UTF_8);
        }
        // Reached only when the payload is still too large with every method removed.
        // persistSnapshot catches the exception and logs it.
        if (bytes.length > MAX_PAYLOAD_BYTES) {
            throw new IllegalStateException("framework identity gap snapshot exceeds bounded limit");
        }
        return bytes;
    }

    /**
     * Deduplicates reports by key and queues at most 32 distinct keys, then builds the report
     * fields and hands the report to the executor thread.
     */
    private static void enqueueGapReport(String dedupKey, String serviceName, Method method,
                                         String signatureHash, IdentitySignals signals,
                                         ProxyDetails details,
                                         String proxyState, String disposition, String adapterId,
                                         String invocationRole, long occurrenceCount) {
        if (!reportedKeys.add(dedupKey)) {
            return;
        }
        // Example: with 32 keys held, adding a 33rd makes the size 33. That key is removed again
        // and counted, so it can be retried after a reset.
        if (reportedKeys.size() > MAX_ENQUEUED_REPORTS) {
            reportedKeys.remove(dedupKey);
            reportLimited.incrementAndGet();
            return;
        }
        String signalText = signals == null ? "" : signals.describeAll();
        String detailText = details == null ? "" : details.toDetailString();
        // Joins signal labels and detail labels with a comma, and omits the comma when either side
        // is empty.
        String combinedSignals = isEmpty(signalText)
                ? detailText
                : isEmpty(detailText) ? signalText : signalText + "," + detailText;
        // A legacy passthrough that completed without an exception is a WARNING. Every other gap,
        // including a passthrough that threw, is an ERROR.
        RuntimeAnomaly.Severity severity = details != null && details.legacyPassthrough
                && !details.exceptionOutcome
                ? RuntimeAnomaly.Severity.WARNING
                : RuntimeAnomaly.Severity.ERROR;
        try {
            executor().execute(() -> reportContractFallback(severity, serviceName, method, signatureHash,
                    proxyState, combinedSignals, details, occurrenceCount, disposition, adapterId,
                    invocationRole, detailText));
        } catch (Throwable throwable) {
            LogHelper.warn(LOG_TAG, "unable to enqueue identity proxy gap service=%s method=%s error=%s",
                    serviceName, method.getName(), throwable.getClass().getName());
        }
    }

    /**
     * Runs on the audit executor thread. The occurrence count travels in the durationMs field, and
     * the combined result text is sanitized to 4096 characters.
     */
    private static void reportContractFallback(RuntimeAnomaly.Severity severity, String serviceName,
                                               Method method, String signatureHash, String proxyState,
                                               String combinedSignals, ProxyDetails details,
                                               long occurrenceCount, String disposition,
                                               String adapterId, String invocationRole,
                                               String detailText) {
        try {
            RuntimeAnomaly.reportCurrentStack("binder.contract_fallback", severity,
                    DiagnosticEvent.builder()
                            .stage("framework_contract_resolution")
                            .component(sanitize(serviceName, 256))
                            .operation(sanitize(method.getName(), 256))
                            .route(signatureHash)
                            .policySource(proxyState)
                            .feature(combinedSignals)
                            .fallback(details != null && details.legacyPassthrough
                                    ? "legacy_va_physical_passthrough" : "")
                            .durationMs(occurrenceCount)
                            .result(sanitize(describeParameterTypes(method) + "|disposition=" + disposition
                                    + "|adapter=" + adapterId + "|role=" + invocationRole
                                    + "|details=" + detailText, 4096))
                            .build());
        } catch (Throwable throwable) {
            LogHelper.warn(LOG_TAG, "unable to report identity proxy gap service=%s method=%s error=%s",
                    serviceName, method.getName(), throwable.getClass().getName());
        }
    }

    /**
     * Builds signals from parameter types and argument values together. It walks the longer of the
     * two arrays, so an argument without a declared type is named by its runtime class, and a type
     * without an argument still contributes its type signal.
     */
    static IdentitySignals buildSignals(Class<?>[] paramTypes, Object[] args, String guestPackage,
                                        int guestVuid, int guestBaseVuid) {
        IdentitySignals signals = new IdentitySignals();
        // Example: two declared types and three arguments gives three positions, and the third is
        // typed from its value's class, or as empty if the value is null.
        int parameterCount = Math.max(paramTypes == null ? 0 : paramTypes.length,
                args == null ? 0 : args.length);
        for (int index = 0; index < parameterCount; index++) {
            Class<?> type = paramTypes != null && index < paramTypes.length ? paramTypes[index] : null;
            Object value = args != null && index < args.length ? args[index] : null;
            String typeName = type == null
                    ? value == null ? "" : value.getClass().getName()
                    : type.getName();
            signals.addTypeName(typeName);
            if (value instanceof String && !isEmpty(guestPackage) && guestPackage.equals(value)) {
                signals.guestPackageMatch = true;
            } else if (value instanceof Integer) {
                int numeric = (Integer) value;
                if ((guestVuid >= 0 && numeric == guestVuid)
                        || (guestBaseVuid >= 0 && numeric == guestBaseVuid)) {
                    signals.guestUidMatch = true;
                }
            }
        }
        return signals;
    }

    /**
     * Produces for example "java.lang.String getName(int,java.lang.String[])". This text is the
     * catalogue key and the input to hashSignature.
     */
    static String methodSignature(Method method) {
        return typeName(method.getReturnType()) + " " + method.getName()
                + "(" + describeParameterTypes(method) + ")";
    }

    static String describeParameterTypes(Method method) {
        // A null method gives an empty list instead of throwing.
        Class<?>[] types = method == null ? new Class<?>[0] : method.getParameterTypes();
        StringBuilder out = new StringBuilder(types.length * 24);
        for (int index = 0; index < types.length; index++) {
            if (index > 0) {
                out.append(',');
            }
            out.append(typeName(types[index]));
        }
        return out.toString();
    }

    /**
     * Only type-based signals are used, because the catalogue has no argument values to compare
     * with the guest identity.
     */
    private static String describeSignalTypes(Class<?>[] types) {
        IdentitySignals signals = new IdentitySignals();
        if (types != null) {
            for (Class<?> type : types) {
                signals.addTypeName(type == null ? "" : type.getName());
            }
        }
        return signals.describeRestricted();
    }

    // First 8 bytes of the SHA-256 digest as hex; falls back to the string hash code.
    static String hashSignature(String value) {
        // Eight digest bytes give 16 lowercase hex characters, while the fallback gives at most 8.
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(16);
            for (int index = 0; index < 8; index++) {
                out.append(String.format(Locale.US, "%02x", digest[index] & 0xff));
            }
            return out.toString();
        } catch (Throwable ignored) {
            return String.format(Locale.US, "%08x", value.hashCode());
        }
    }

    /**
     * Arrays are rendered in source style. For example, int[][] becomes "int[][]" rather than the
     * JVM form "[[I".
     */
    private static String typeName(Class<?> type) {
        if (type == null) {
            return "unknown";
        }
        if (!type.isArray()) {
            return type.getName();
        }
        int dimensions = 0;
        Class<?> component = type;
        while (component.isArray()) {
            dimensions++;
            component = component.getComponentType();
        }
        StringBuilder builder = new StringBuilder(typeName(component));
        for (int index = 0; index < dimensions; index++) {
            builder.append("[]");
        }
        return builder.toString();
    }

    /**
     * out.put returns the previous mapping, so an interface already seen stops the recursion. This
     * keeps shared super-interfaces from being walked twice.
     */
    private static void collectInterfaces(Class<?> type, Map<String, Class<?>> out) {
        if (type == null || out.put(type.getName(), type) != null) {
            return;
        }
        for (Class<?> nested : type.getInterfaces()) {
            collectInterfaces(nested, out);
        }
    }

    /**
     * Collects public methods of every interface the target's class implements, keyed by full
     * signature so overloads stay distinct and duplicates across interfaces collapse. The result
     * is sorted by signature.
     */
    private static List<Method> interfaceMethods(Object target) {
        LinkedHashMap<String, Method> methods = new LinkedHashMap<>();
        for (Class<?> iface : allInterfaces(target.getClass())) {
            for (Method method : iface.getMethods()) {
                if (method.isSynthetic() || Modifier.isStatic(method.getModifiers())
                        || method.getDeclaringClass() == Object.class
                        || "asBinder".equals(method.getName())) {
                    continue;
                }
                methods.put(methodSignature(method), method);
            }
        }
        ArrayList<Method> out = new ArrayList<>(methods.values());
        Collections.sort(out, Comparator.comparing(FrameworkIdentityAudit::methodSignature));
        return out;
    }

    /**
     * Walks the superclass chain as well, so interfaces declared only on a parent class are
     * included, each once, in first-seen order.
     */
    private static List<Class<?>> allInterfaces(Class<?> type) {
        LinkedHashMap<String, Class<?>> out = new LinkedHashMap<>();
        Class<?> cursor = type;
        while (cursor != null) {
            for (Class<?> iface : cursor.getInterfaces()) {
                collectInterfaces(iface, out);
            }
            cursor = cursor.getSuperclass();
        }
        return new ArrayList<>(out.values());
    }

    /**
     * Comma-joins the values with no escaping, and an empty list gives an empty string.
     */
    private static String describeAll(List<String> values) {
        StringBuilder out = new StringBuilder(values.size() * 16);
        for (int index = 0; index < values.size(); index++) {
            if (index > 0) {
                out.append(',');
            }
            out.append(values.get(index));
        }
        return out.toString();
    }

    // Keeps only ASCII letters, digits and a few punctuation characters, up to maxLength.
    private static String sanitize(String value, int maxLength) {
        // Null becomes empty. Example: "a.b/c:1" with limit 256 becomes "a.bc1", because
        // disallowed characters are dropped rather than replaced.
        if (value == null) {
            value = "";
        }
        StringBuilder builder = new StringBuilder(Math.min(value.length(), maxLength));
        for (int index = 0; index < value.length() && builder.length() < maxLength; index++) {
            char character = value.charAt(index);
            if ((character >= 'a' && character <= 'z') || (character >= 'A' && character <= 'Z')
                    || (character >= '0' && character <= '9') || character == '.'
                    || character == '_' || character == '-' || character == '$'
                    || character == ',' || character == '[' || character == ']') {
                builder.append(character);
            }
        }
        return builder.toString();
    }

    /**
     * Labels a package by the first rule that matches: host, current guest, one specific package,
     * the isGoogleFamily set, then system prefixes. Non-strings and empty strings are "empty".
     */
    private static String classifyPackage(Object value, String host, String guest) {
        if (!(value instanceof String) || isEmpty((String) value)) {
            return "empty";
        }
        String pkg = (String) value;
        if (!isEmpty(host) && host.equals(pkg)) {
            return "host";
        }
        if (!isEmpty(guest) && guest.equals(pkg)) {
            return "current_guest";
        }
        if ("com.hottagames.nte".equals(pkg)) {
            return "nte";
        }
        if (isGoogleFamily(pkg)) {
            return "gms_family";
        }
        // The bare "android" prefix matches any package whose name starts with those letters, not
        // only the android package itself.
        if (pkg.startsWith("android") || pkg.startsWith("com.android.")) {
            return "system";
        }
        return "other";
    }

    /**
     * Any failure reading the host package leaves it empty, so classifyPackage then never returns
     * "host".
     */
    private static void refreshHostPackage() {
        try {
            hostPackage = sanitize(SpaceRuntime.get().getHostPackageName(), 256);
        } catch (Throwable ignored) {
            hostPackage = "";
        }
    }

    /**
     * Matches a fixed set of exact package names and their dot-separated subpackages. Null or
     * empty gives false.
     */
    private static boolean isGoogleFamily(String pkg) {
        if (isEmpty(pkg)) {
            return false;
        }
        return "com.google.android.gms".equals(pkg)
                || "com.google.android.gsf".equals(pkg)
                || "com.google.android.gsf.login".equals(pkg)
                || "com.android.vending".equals(pkg)
                || pkg.startsWith("com.google.android.gms.")
                || pkg.startsWith("com.google.android.gsf.")
                || pkg.startsWith("com.android.vending.");
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /**
     * Monotonic milliseconds, used only for snapshot pacing. These values are not comparable with
     * the wall-clock times stored in entries.
     */
    private static long nowMillis() {
        return System.nanoTime() / 1_000_000L;
    }

    private static ScheduledExecutorService executor() {
        return ExecutorHolder.EXECUTOR;
    }

    private static String getServiceName(MethodEntry entry) {
        return entry.serviceName;
    }

    private static String getMethodName(MethodEntry entry) {
        return entry.methodName;
    }

    private static String getSignatureHash(MethodEntry entry) {
        return entry.signatureHash;
    }

    private static long getLastSeenAtMs(GapEntry entry) {
        return entry.lastSeenAtMs;
    }

    private static String getServiceName(GapEntry entry) {
        return entry.serviceName;
    }

    private static String getMethod(GapEntry entry) {
        return entry.methodName;
    }

    /**
     * Created on first use by the holder idiom. Its one daemon thread runs snapshots and reports
     * serially and does not keep the process alive.
     */
    private static final class ExecutorHolder {
        static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "space-framework-identity-audit");
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /**
     * One catalogue row per service and signature. The registration and contract fields stay
     * mutable because re-enumeration updates them under LOCK.
     */
    private static final class MethodEntry {
        final String serviceName;
        final String methodName;
        final String returnType;
        final String parameterTypes;
        final String signatureHash;
        boolean registeredByName;
        boolean registeredByExact;
        String contractDisposition;
        String contractVariant;
        String contractEvidence;
        final String identityTypeSignals;

        MethodEntry(String serviceName, String methodName, String returnType, String parameterTypes,
                    String signatureHash, boolean registeredByName, boolean registeredByExact,
                    String contractDisposition, String contractVariant, String contractEvidence,
                    String identityTypeSignals) {
            this.serviceName = serviceName;
            this.methodName = methodName;
            this.returnType = returnType;
            this.parameterTypes = parameterTypes;
            this.signatureHash = signatureHash;
            this.registeredByName = registeredByName;
            this.registeredByExact = registeredByExact;
            this.contractDisposition = contractDisposition;
            this.contractVariant = contractVariant;
            this.contractEvidence = contractEvidence;
            this.identityTypeSignals = identityTypeSignals;
        }

        JSONObject toJson() throws Exception {
            JSONObject json = new JSONObject();
            json.put("service", serviceName);
            json.put("method", methodName);
            json.put("returnType", returnType);
            json.put("parameterTypes", parameterTypes);
            json.put("signatureHash", signatureHash);
            json.put("registeredByName", registeredByName);
            json.put("registeredByExact", registeredByExact);
            json.put("contractDisposition", contractDisposition);
            json.put("contractVariant", contractVariant);
            json.put("contractEvidence", contractEvidence);
            json.put("identityTypeSignals", identityTypeSignals);
            return json;
        }
    }

    /**
     * One aggregated gap per service, signature hash and state. Its signals and details accumulate
     * by merging, and lastSeenAtMs and occurrenceCount are updated under LOCK.
     */
    private static final class GapEntry {
        final String serviceName;
        final String methodName;
        final String returnType;
        final String parameterTypes;
        final String signatureHash;
        final long firstSeenAtMs;
        long lastSeenAtMs;
        /**
         * Starts at 1 because an entry is created on its first sighting.
         */
        long occurrenceCount = 1L;
        final IdentitySignals signals;
        final ProxyDetails details;
        /**
         * Holds the sanitized proxy state that formed part of this entry's key.
         */
        final String reason;
        final String disposition;
        final String adapterId;
        final String invocationRole;

        GapEntry(String serviceName, String methodName, String returnType, String parameterTypes,
                 String signatureHash, long atMs, IdentitySignals signals, ProxyDetails details,
                 String reason, String disposition, String adapterId, String invocationRole) {
            this.serviceName = serviceName;
            this.methodName = methodName;
            this.returnType = returnType;
            this.parameterTypes = parameterTypes;
            this.signatureHash = signatureHash;
            this.firstSeenAtMs = atMs;
            this.lastSeenAtMs = atMs;
            this.signals = signals;
            this.details = details;
            this.reason = reason;
            this.disposition = disposition;
            this.adapterId = adapterId;
            this.invocationRole = invocationRole;
        }

        JSONObject toJson() throws Exception {
            JSONObject json = new JSONObject();
            json.put("service", serviceName);
            json.put("method", methodName);
            json.put("returnType", returnType);
            json.put("parameterTypes", parameterTypes);
            json.put("signatureHash", signatureHash);
            json.put("signals", signals.describeAll());
            json.put("details", details.toDetailString());
            json.put("reason", reason);
            json.put("disposition", disposition);
            json.put("adapterId", adapterId);
            json.put("invocationRole", invocationRole);
            json.put("firstSeenAtMs", firstSeenAtMs);
            json.put("lastSeenAtMs", lastSeenAtMs);
            json.put("occurrenceCount", occurrenceCount);
            return json;
        }
    }

    /**
     * Ordered, deduplicated set of short labels for one call or merged group of calls, capped at
     * 24. The flags steer report severity and the fallback tag.
     */
    static final class ProxyDetails {
        private static final int MAX_DETAILS = 24;

        private final LinkedHashSet<String> details = new LinkedHashSet<>();
        boolean legacyPassthrough;
        boolean exceptionOutcome;

        void addComponentDetail(String prefix, Object value, String host, String guest) {
            String detail = value instanceof ComponentName
                    ? prefix + "_package_"
                    + classifyPackage(((ComponentName) value).getPackageName(), host, guest)
                    : prefix + (value == null ? "_null" : "_other");
            addDetail(detail);
        }

        /**
         * A throwable wins over any result and sets exceptionOutcome. Otherwise the label says
         * whether the method returned void, null or a value, without recording the value.
         */
        void addOutcome(Class<?> returnType, Object result, Throwable throwable) {
            if (throwable != null) {
                exceptionOutcome = true;
                addDetail("outcome_exception");
                addDetail("exception_" + sanitize(throwable.getClass().getName(), 160));
                return;
            }
            addDetail(returnType == void.class
                    ? "outcome_returned_void"
                    : result == null ? "outcome_returned_null" : "outcome_returned_value");
        }

        void addPackageDetail(String prefix, Object value, String host, String guest) {
            addDetail(prefix + "_package_" + classifyPackage(value, host, guest));
        }

        /**
         * Each label is sanitized to 192 characters. Once 24 labels are held, further ones are
         * silently ignored, even during merge.
         */
        void addDetail(String value) {
            if (!isEmpty(value) && details.size() < MAX_DETAILS) {
                details.add(sanitize(value, 192));
            }
        }

        boolean hasDetails() {
            return !details.isEmpty();
        }

        /**
         * Sets the flag and adds a matching label, so the passthrough shows in both severity and
         * detail text.
         */
        void markLegacyPassthrough() {
            legacyPassthrough = true;
            addDetail("legacy_physical_passthrough");
        }

        /**
         * Flags are ORed, and labels are added in the other set's order, subject to the same cap.
         */
        void merge(ProxyDetails other) {
            if (other == null) {
                return;
            }
            legacyPassthrough |= other.legacyPassthrough;
            exceptionOutcome |= other.exceptionOutcome;
            for (String detail : other.details) {
                addDetail(detail);
            }
        }

        String toDetailString() {
            return describeAll(new ArrayList<>(details));
        }
    }

    /**
     * Five independent flags. Two come from matching argument values against the guest identity,
     * and three come from parameter type names.
     */
    static final class IdentitySignals {
        boolean guestPackageMatch;
        boolean guestUidMatch;
        boolean attributionSource;
        boolean editorInfo;
        boolean workSource;

        /**
         * matchArgs starts from a copy so the cached per-method signals are never changed by a
         * call's arguments.
         */
        IdentitySignals copy() {
            IdentitySignals copy = new IdentitySignals();
            copy.guestPackageMatch = guestPackageMatch;
            copy.guestUidMatch = guestUidMatch;
            copy.attributionSource = attributionSource;
            copy.editorInfo = editorInfo;
            copy.workSource = workSource;
            return copy;
        }

        boolean hasAny() {
            return guestPackageMatch || guestUidMatch || attributionSource || editorInfo || workSource;
        }

        // Accepts both plain class names and JVM descriptors such as "[Landroid/...;".
        void addTypeName(String value) {
            String type = value == null ? "" : value;
            while (type.startsWith("[")) {
                type = type.substring(1);
            }
            if (type.startsWith("L") && type.endsWith(";")) {
                type = type.substring(1, type.length() - 1);
            }
            if ("android.content.AttributionSource".equals(type)
                    || "android.content.AttributionSourceState".equals(type)) {
                attributionSource = true;
            } else if ("android.view.inputmethod.EditorInfo".equals(type)) {
                editorInfo = true;
            } else if ("android.os.WorkSource".equals(type)) {
                workSource = true;
            }
        }

        void merge(IdentitySignals other) {
            if (other == null) {
                return;
            }
            guestPackageMatch |= other.guestPackageMatch;
            guestUidMatch |= other.guestUidMatch;
            attributionSource |= other.attributionSource;
            editorInfo |= other.editorInfo;
            workSource |= other.workSource;
        }

        String describeAll() {
            List<String> values = new ArrayList<>(5);
            if (guestPackageMatch) {
                values.add("guest_package");
            }
            if (guestUidMatch) {
                values.add("guest_uid");
            }
            if (attributionSource) {
                values.add("attribution_source");
            }
            if (editorInfo) {
                values.add("editor_info");
            }
            if (workSource) {
                values.add("work_source");
            }
            return FrameworkIdentityAudit.describeAll(values);
        }

        /**
         * Excludes the two guest-match flags, because catalogue entries are built from types only.
         */
        String describeRestricted() {
            List<String> values = new ArrayList<>(3);
            if (attributionSource) {
                values.add("attribution_source");
            }
            if (editorInfo) {
                values.add("editor_info");
            }
            if (workSource) {
                values.add("work_source");
            }
            return FrameworkIdentityAudit.describeAll(values);
        }
    }

    /**
     * Per-Method analysis cached in methodInfoCache: the type-based signals, the positions of
     * String and int or Integer parameters, the parameter list and the signature hash.
     */
    private static final class MethodInfo {
        final IdentitySignals signals;
        final int[] stringArgIndexes;
        final int[] intArgIndexes;
        final String parameterTypeNames;
        final String signatureHash;

        MethodInfo(Method method) {
            Class<?>[] types = method.getParameterTypes();
            ArrayList<Integer> stringIndexes = new ArrayList<>();
            ArrayList<Integer> intIndexes = new ArrayList<>();
            IdentitySignals signals = new IdentitySignals();
            for (int index = 0; index < types.length; index++) {
                Class<?> type = types[index];
                if (type == String.class) {
                    stringIndexes.add(index);
                } else if (type == int.class || type == Integer.class) {
                    intIndexes.add(index);
                }
                signals.addTypeName(type == null ? "" : type.getName());
            }
            this.signals = signals;
            this.stringArgIndexes = toIntArray(stringIndexes);
            this.intArgIndexes = toIntArray(intIndexes);
            this.parameterTypeNames = describeParameterTypes(method);
            this.signatureHash = hashSignature(methodSignature(method));
        }

        private static int[] toIntArray(List<Integer> values) {
            int[] out = new int[values.size()];
            for (int index = 0; index < values.size(); index++) {
                out[index] = values.get(index);
            }
            return out;
        }

        /**
         * Only the precomputed String and int positions are compared, and each loop stops at its
         * first match. A negative vuid or baseVuid is never matched, and an empty guest package
         * skips the string check.
         */
        IdentitySignals matchArgs(Object[] args, String guestPackage, int guestVuid, int guestBaseVuid) {
            IdentitySignals out = signals.copy();
            if (args == null) {
                return out;
            }
            if (!isEmpty(guestPackage)) {
                for (int index : stringArgIndexes) {
                    // equals on the guest package accepts any argument object, so a null or
                    // non-String value simply does not match.
                    if (index < args.length && guestPackage.equals(args[index])) {
                        out.guestPackageMatch = true;
                        break;
                    }
                }
            }
            for (int index : intArgIndexes) {
                if (index >= args.length || !(args[index] instanceof Integer)) {
                    continue;
                }
                int numeric = (Integer) args[index];
                if ((guestVuid >= 0 && numeric == guestVuid)
                        || (guestBaseVuid >= 0 && numeric == guestBaseVuid)) {
                    out.guestUidMatch = true;
                    break;
                }
            }
            return out;
        }
    }
}
