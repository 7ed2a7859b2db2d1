/*
 * Builds one HookContract per method of the "appops" service's IAppOpsService interface, held in
 * public static final fields that are created once when the class loads. Each field goes through
 * one of three wrappers, createNormalizedHook, createCustomHook or createControlledHook, and each
 * wrapper picks a HookDisposition and SignaturePolicy pair before delegating to createHook.
 * createHook wraps the method name, return type and parameter type names in a MethodSignature,
 * then sets the variant string, role mask, cache mode and evidence kind on the builder. Several
 * methods have more than one entry, one per parameter list, and the variant string and evidence
 * kind tell those entries apart. The class keeps no mutable state and cannot be instantiated.
 */
package app.hook;

import com.multi.appspace.runtime.client.hook.base.CacheMode;
import com.multi.appspace.runtime.client.hook.base.HookContract;
import com.multi.appspace.runtime.client.hook.base.HookDisposition;
import com.multi.appspace.runtime.client.hook.base.MethodSignature;
import com.multi.appspace.runtime.client.hook.base.SignaturePolicy;

public final class AppOpsHooks {
    /**
     * Private, so the class is only a holder of contract constants.
     */
    private AppOpsHooks() {
    }

    /**
     * These two names go into every MethodSignature built here. They are compile-time constants
     * and so get inlined, but static fields are initialized in textual order, so if one became a
     * computed value it would have to stay above the contract fields that read it.
     */
    private static final String serviceName = "appops";
    private static final String interfaceName = "com.android.internal.app.IAppOpsService";
    /**
     * Return type name for the noteOperation, startOperation and proxy note or start entries. The
     * api30 AOSP noteOperation and startOperation entries return "int" instead.
     */
    private static final String notedOpClass = "android.app.SyncNotedAppOp";
    /**
     * Passed to roleMask for every contract in this class.
     */
    private static final int limit = 6;
    /**
     * Evidence kinds passed to evidenceMask. Entries whose variant is an AOSP-static one, or
     * "api36_aosp_r4", pass aospStaticKind (1); every other entry passes apiRangeKind (3).
     */
    private static final int aospStaticKind = 1;
    private static final int apiRangeKind = 3;

    // --- 基础权限检查 ---
    public static final HookContract checkPackageHook = createNormalizedHook("checkPackage", "int", "api30_api36", apiRangeKind, "int", "java.lang.String");
    public static final HookContract checkOperationHook = createNormalizedHook("checkOperation", "int", "api30_api36", apiRangeKind, "int", "int", "java.lang.String");
    /**
     * checkOperationRaw has two entries. This one has three parameters, and the api31 entry below
     * adds a fourth String. They share a method name, so only the parameter list, variant and
     * evidence kind separate them.
     */
    public static final HookContract checkOperationRawAospHook = createNormalizedHook("checkOperationRaw", "int", "api30_aosp_static", aospStaticKind, "int", "int", "java.lang.String");
    public static final HookContract checkOperationRawHook = createNormalizedHook("checkOperationRaw", "int", "api31_api36", apiRangeKind, "int", "int", "java.lang.String", "java.lang.String");
    /**
     * The api34 AOSP form has four parameters. The api35 entry below inserts a second String
     * before the trailing int, which gives five.
     */
    public static final HookContract checkOperationForDeviceAospHook = createNormalizedHook("checkOperationForDevice", "int", "api34_aosp_static", aospStaticKind, "int", "int", "java.lang.String", "int");
    public static final HookContract checkOperationForDeviceHook = createNormalizedHook("checkOperationForDevice", "int", "api35_api36", apiRangeKind, "int", "int", "java.lang.String", "java.lang.String", "int");
    public static final HookContract checkOperationRawForDeviceHook = createNormalizedHook("checkOperationRawForDevice", "int", "api34_api36", apiRangeKind, "int", "int", "java.lang.String", "java.lang.String", "int");

    // --- 操作通知 ---
    public static final HookContract noteOperationAospHook = createNormalizedHook("noteOperation", "int", "api30_aosp_static", aospStaticKind, "int", "int", "java.lang.String", "java.lang.String", "boolean", "java.lang.String", "boolean");
    /**
     * Its parameter list is identical to noteOperationAospHook's. The two contracts differ only in
     * return type, variant string and evidence kind.
     */
    public static final HookContract noteOperationHook = createNormalizedHook("noteOperation", notedOpClass, "api31_api36", apiRangeKind, "int", "int", "java.lang.String", "java.lang.String", "boolean", "java.lang.String", "boolean");
    /**
     * Same as noteOperationHook, with an extra int inserted after the two Strings, for twelve
     * parameters.
     */
    public static final HookContract noteOperationForDeviceHook = createNormalizedHook("noteOperationForDevice", notedOpClass, "api34_api36", apiRangeKind, "int", "int", "java.lang.String", "java.lang.String", "int", "boolean", "java.lang.String", "boolean");

    // --- 操作生命周期 ---
    public static final HookContract startOperationAospHook = createNormalizedHook("startOperation", "int", "api30_aosp_static", aospStaticKind, "android.os.IBinder", "int", "int", "java.lang.String", "java.lang.String", "boolean", "boolean", "java.lang.String", "boolean");
    /**
     * Adds two trailing ints to the nine-parameter AOSP form, for eleven, and returns notedOpClass
     * instead of int.
     */
    public static final HookContract startOperationHook = createNormalizedHook("startOperation", notedOpClass, "api31_api36", apiRangeKind, "android.os.IBinder", "int", "int", "java.lang.String", "java.lang.String", "boolean", "boolean", "java.lang.String", "boolean", "int", "int");
    /**
     * Inserts an int after the two Strings of startOperationHook's list, for twelve parameters.
     */
    public static final HookContract startOperationForDeviceHook = createNormalizedHook("startOperationForDevice", notedOpClass, "api34_api36", apiRangeKind, "android.os.IBinder", "int", "int", "java.lang.String", "java.lang.String", "int", "boolean", "boolean", "java.lang.String", "boolean", "int", "int");
    public static final HookContract finishOperationHook = createNormalizedHook("finishOperation", "void", "api30_api36", apiRangeKind, "android.os.IBinder", "int", "int", "java.lang.String", "java.lang.String");
    /**
     * Same as finishOperationHook plus a trailing int.
     */
    public static final HookContract finishOperationForDeviceHook = createNormalizedHook("finishOperationForDevice", "void", "api34_api36", apiRangeKind, "android.os.IBinder", "int", "int", "java.lang.String", "java.lang.String", "int");

    // --- 代理操作 ---
    public static final HookContract noteProxyOperationAospHook = createCustomHook("noteProxyOperation", "int", "api30_aosp_static", aospStaticKind, "int", "int", "java.lang.String", "java.lang.String", "int", "java.lang.String", "java.lang.String", "boolean", "java.lang.String", "boolean");
    /**
     * Every proxy entry goes through createCustomHook, so all of them share one disposition and
     * policy. From api31 the separate uid and package arguments of the AOSP form collapse into a
     * single AttributionSource, which shortens the list from ten parameters to six.
     */
    public static final HookContract noteProxyOperationHook = createCustomHook("noteProxyOperation", notedOpClass, "api31_api36", apiRangeKind, "int", "android.content.AttributionSource", "boolean", "java.lang.String", "boolean", "boolean");
    /**
     * Same list as noteProxyOperationHook, with AttributionSourceState in place of
     * AttributionSource.
     */
    public static final HookContract noteProxyOperationWithStateHook = createCustomHook("noteProxyOperationWithState", notedOpClass, "api34_api36", apiRangeKind, "int", "android.content.AttributionSourceState", "boolean", "java.lang.String", "boolean", "boolean");
    /**
     * Only this entry and finishProxyOperationAospHook use the two-level variant
     * "api31_api32_aosp_static". Unlike the api33 entries, it has no leading IBinder and int.
     */
    public static final HookContract startProxyOperationAospHook = createCustomHook("startProxyOperation", notedOpClass, "api31_api32_aosp_static", aospStaticKind, "int", "android.content.AttributionSource", "boolean", "boolean", "java.lang.String", "boolean", "boolean", "int", "int", "int");
    /**
     * Prepends an IBinder and an int to the api31–32 parameter list.
     */
    public static final HookContract startProxyOperationHook = createCustomHook("startProxyOperation", notedOpClass, "api33_api36", apiRangeKind, "android.os.IBinder", "int", "android.content.AttributionSource", "boolean", "boolean", "java.lang.String", "boolean", "boolean", "int", "int", "int");
    public static final HookContract startProxyOperationWithStateHook = createCustomHook("startProxyOperationWithState", notedOpClass, "api34_api36", apiRangeKind, "android.os.IBinder", "int", "android.content.AttributionSourceState", "boolean", "boolean", "java.lang.String", "boolean", "boolean", "int", "int", "int");
    /**
     * Three parameters. The api33 form below prepends an IBinder and an int, and the WithState
     * form swaps in AttributionSourceState.
     */
    public static final HookContract finishProxyOperationAospHook = createCustomHook("finishProxyOperation", "void", "api31_api32_aosp_static", aospStaticKind, "int", "android.content.AttributionSource", "boolean");
    public static final HookContract finishProxyOperationHook = createCustomHook("finishProxyOperation", "void", "api33_api36", apiRangeKind, "android.os.IBinder", "int", "android.content.AttributionSource", "boolean");
    public static final HookContract finishProxyOperationWithStateHook = createCustomHook("finishProxyOperationWithState", "void", "api34_api36", apiRangeKind, "android.os.IBinder", "int", "android.content.AttributionSourceState", "boolean");

    // --- 查询和模式设置 (需要受控) ---
    public static final HookContract getOpsForPackageHook = createControlledHook("getOpsForPackage", "java.util.List", "api30_api36", apiRangeKind, "int", "java.lang.String", "int[]");
    /**
     * This group and both setAudioRestriction entries are the only users of createControlledHook.
     */
    public static final HookContract setModeHook = createControlledHook("setMode", "void", "api30_api36", apiRangeKind, "int", "int", "java.lang.String", "int");
    public static final HookContract resetAllModesHook = createControlledHook("resetAllModes", "void", "api30_api36", apiRangeKind, "int", "java.lang.String");

    // --- 音频控制 (需要受控) ---
    public static final HookContract setAudioRestrictionHook = createControlledHook("setAudioRestriction", "void", "api30_runtime_api36", apiRangeKind, "int", "int", "int", "int", "java.lang.String[]");
    /**
     * Takes an int[] where the other entry takes two ints, so it has four parameters against five.
     * It carries the aospStaticKind evidence kind with variant "api36_aosp_r4".
     */
    public static final HookContract setAudioRestrictionAospHook = createControlledHook("setAudioRestriction", "void", "api36_aosp_r4", aospStaticKind, "int", "int[]", "int", "java.lang.String[]");

    // --- 工厂方法 ---
    private static HookContract createHook(String methodName, String returnType, String apiRange, int kind, HookDisposition disposition, SignaturePolicy policy, String... paramTypes) {
        // Every contract in this class passes through this builder chain. A change to the role
        // mask, cache mode or chained settings therefore applies to all of them at once. Only
        // disposition, policy, variant and evidence kind vary per entry.
        return HookContract.builder(MethodSignature.create(serviceName, interfaceName, methodName, returnType, paramTypes), disposition)
                .variant(apiRange)
                .roleMask(limit)
                .unknownSignaturePolicy(policy)
                .cacheRequirement(CacheMode.MULTIPLE)
                .evidenceMask(kind)
                .build();
    }

    /**
     * Used for the query, mode-setting and audio-restriction entries. It applies the same constant
     * to both disposition and policy.
     */
    private static HookContract createControlledHook(String methodName, String returnType, String apiRange, int kind, String... paramTypes) {
        return createHook(methodName, returnType, apiRange, kind, HookDisposition.CONTROLLED_UNSUPPORTED, SignaturePolicy.CONTROLLED_UNSUPPORTED, paramTypes);
    }

    /**
     * Used for the check, note, start and finish entries that are not proxy operations.
     */
    private static HookContract createNormalizedHook(String methodName, String returnType, String apiRange, int kind, String... paramTypes) {
        return createHook(methodName, returnType, apiRange, kind, HookDisposition.HOST_NORMALIZE, SignaturePolicy.ALLOW_LEGACY_WITH_REPORT, paramTypes);
    }

    /**
     * Used only for the proxy note, start and finish entries.
     */
    private static HookContract createCustomHook(String methodName, String returnType, String apiRange, int kind, String... paramTypes) {
        return createHook(methodName, returnType, apiRange, kind, HookDisposition.CUSTOM_ROUTE, SignaturePolicy.BLOCK_AND_REPORT, paramTypes);
    }
}
