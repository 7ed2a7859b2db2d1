/*
 * Builds HookContract constants for methods of the "notification" service's INotificationManager
 * interface. The toast methods and channel methods go through createNormalizedHook, and the tagged
 * enqueue and cancel methods go through createCustomRouteHook. Both wrappers call createHook,
 * which fixes the signature policy, role mask, cache mode and evidence kind. Some toast methods
 * have an "api34_runtime" entry returning void and an "api36_runtime" entry returning boolean with
 * an identical parameter list.
 */
package app.hook;

import com.multi.appspace.runtime.client.hook.base.CacheMode;
import com.multi.appspace.runtime.client.hook.base.HookContract;
import com.multi.appspace.runtime.client.hook.base.HookDisposition;
import com.multi.appspace.runtime.client.hook.base.MethodSignature;
import com.multi.appspace.runtime.client.hook.base.SignaturePolicy;

public final class NotificationHooks {
    private NotificationHooks() {
    }

    /**
     * Both names go into every MethodSignature built here. Like the other hook classes, they are
     * declared above the contract fields that read them.
     */
    private static final String serviceName = "notification";
    private static final String interfaceName = "android.app.INotificationManager";
    /**
     * limit goes to roleMask and rangeKind to evidenceMask, both for every contract in this class.
     */
    private static final int limit = 6;
    private static final int rangeKind = 3;

    // --- Toast 管理 ---
    public static final HookContract enqueueTextToastAospHook = createNormalizedHook("enqueueTextToast", "void", "api34_runtime", "java.lang.String", "android.os.IBinder", "java.lang.CharSequence", "int", "boolean", "int", "android.app.ITransientNotificationCallback");
    /**
     * The parameter list matches enqueueTextToastAospHook exactly. Only the return type (boolean
     * against void) and the variant separate the two entries.
     */
    public static final HookContract enqueueTextToastHook = createNormalizedHook("enqueueTextToast", "boolean", "api36_runtime", "java.lang.String", "android.os.IBinder", "java.lang.CharSequence", "int", "boolean", "int", "android.app.ITransientNotificationCallback");

    public static final HookContract enqueueToastAospHook = createNormalizedHook("enqueueToast", "void", "api34_runtime", "java.lang.String", "android.os.IBinder", "android.app.ITransientNotification", "int", "boolean", "int");
    /**
     * Pairs with enqueueToastAospHook the same way: identical parameters, boolean instead of void,
     * and an api36 variant.
     */
    public static final HookContract enqueueToastHook = createNormalizedHook("enqueueToast", "boolean", "api36_runtime", "java.lang.String", "android.os.IBinder", "android.app.ITransientNotification", "int", "boolean", "int");

    /**
     * cancelToast and finishToken take the same (String, IBinder) list and differ only by method
     * name.
     */
    public static final HookContract cancelToastHook = createNormalizedHook("cancelToast", "void", "api34_api36_runtime", "java.lang.String", "android.os.IBinder");
    public static final HookContract finishTokenHook = createNormalizedHook("finishToken", "void", "api34_api36_runtime", "java.lang.String", "android.os.IBinder");

    // --- 自定义通知路由 ---
    public static final HookContract enqueueNotificationWithTagHook = createCustomRouteHook("enqueueNotificationWithTag", "void", "api34_api36_runtime", "java.lang.String", "java.lang.String", "java.lang.String", "int", "android.app.Notification", "int");

    /**
     * Drops the Notification argument from the enqueue entry's list, which leaves five parameters.
     */
    public static final HookContract cancelNotificationWithTagHook = createCustomRouteHook("cancelNotificationWithTag", "void", "api34_api36_runtime", "java.lang.String", "java.lang.String", "java.lang.String", "int", "int");

    // --- 标准化通知处理 ---
    public static final HookContract createNotificationChannelsHook = createNormalizedHook("createNotificationChannels", "void", "api34_api36_runtime", "java.lang.String", "android.content.pm.ParceledListSlice");

    /**
     * Returns a single NotificationChannel from four arguments. The plural form below returns a
     * ParceledListSlice from three.
     */
    public static final HookContract getNotificationChannelHook = createNormalizedHook("getNotificationChannel", "android.app.NotificationChannel", "api34_api36_runtime", "java.lang.String", "int", "java.lang.String", "java.lang.String");

    public static final HookContract getNotificationChannelsHook = createNormalizedHook("getNotificationChannels", "android.content.pm.ParceledListSlice", "api34_api36_runtime", "java.lang.String", "java.lang.String", "int");

    private static HookContract createHook(String methodName, String returnType, String apiRange, HookDisposition disposition, String... paramTypes) {
        // The signature policy is fixed here for every notification contract, so the only
        // per-entry choices are disposition, variant and signature.
        return HookContract.builder(MethodSignature.create(serviceName, interfaceName, methodName, returnType, paramTypes), disposition)
                .variant(apiRange)
                .roleMask(limit)
                .unknownSignaturePolicy(SignaturePolicy.ALLOW_LEGACY_WITH_REPORT)
                .cacheRequirement(CacheMode.MULTIPLE)
                .evidenceMask(rangeKind)
                .build();
    }

    /**
     * Used only for enqueueNotificationWithTag and cancelNotificationWithTag.
     */
    private static HookContract createCustomRouteHook(String methodName, String returnType, String apiRange, String... paramTypes) {
        return createHook(methodName, returnType, apiRange, HookDisposition.CUSTOM_ROUTE, paramTypes);
    }

    /**
     * Used for every toast and channel entry.
     */
    private static HookContract createNormalizedHook(String methodName, String returnType, String apiRange, String... paramTypes) {
        return createHook(methodName, returnType, apiRange, HookDisposition.HOST_NORMALIZE, paramTypes);
    }
}
