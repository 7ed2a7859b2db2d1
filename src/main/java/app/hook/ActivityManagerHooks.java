package app.hook;

import com.multi.appspace.runtime.client.hook.base.CacheMode;
import com.multi.appspace.runtime.client.hook.base.HookContract;
import com.multi.appspace.runtime.client.hook.base.HookDisposition;
import com.multi.appspace.runtime.client.hook.base.MethodSignature;
import com.multi.appspace.runtime.client.hook.base.SignaturePolicy;

/**
 * Contracts for the "activity" binder service, the ones ActivityManagerProxy binds. Permission
 * checks and receiver registration go to the system for the host; uri permission checks are
 * answered without the service; activities, services, providers and broadcasts of the space are
 * routed to the space's activity service.
 */
public final class ActivityManagerHooks {
    private ActivityManagerHooks() {
    }

    private static final String serviceName = "activity";
    private static final String interfaceName = "android.app.IActivityManager";
    private static final int limit = 6;

    // --- 权限检查 ---
    public static final HookContract checkPermissionHook = createHook("checkPermission", "int", HookDisposition.HOST_NORMALIZE, "java.lang.String", "int", "int");
    public static final HookContract checkDevicePermissionHook = createHook("checkPermissionForDevice", "int", HookDisposition.HOST_NORMALIZE, "java.lang.String", "int", "int", "int");
    public static final HookContract checkUriPermissionHook = createHook("checkUriPermission", "int", HookDisposition.CONTROLLED_UNSUPPORTED, "android.net.Uri", "int", "int", "int", "int", "android.os.IBinder");
    public static final HookContract checkUriPermissionsHook = createHook("checkUriPermissions", "int[]", HookDisposition.CONTROLLED_UNSUPPORTED, "java.util.List", "int", "int", "int", "int", "android.os.IBinder");

    // --- 服务 ---
    public static final HookContract bindServiceHook = createHook("bindService", "int", HookDisposition.CUSTOM_ROUTE, "android.app.IApplicationThread", "android.os.IBinder", "android.content.Intent", "java.lang.String", "android.app.IServiceConnection", "long", "java.lang.String", "int");
    public static final HookContract bindServiceInstanceHook = createHook("bindServiceInstance", "int", HookDisposition.CUSTOM_ROUTE, "android.app.IApplicationThread", "android.os.IBinder", "android.content.Intent", "java.lang.String", "android.app.IServiceConnection", "long", "java.lang.String", "java.lang.String", "int");
    public static final HookContract startServiceHook = createHook("startService", "android.content.ComponentName", HookDisposition.CUSTOM_ROUTE, "android.app.IApplicationThread", "android.content.Intent", "java.lang.String", "boolean", "java.lang.String", "java.lang.String", "int");

    // --- 内容提供者 ---
    public static final HookContract getContentProviderHook = createHook("getContentProvider", "android.app.ContentProviderHolder", HookDisposition.CUSTOM_ROUTE, "android.app.IApplicationThread", "java.lang.String", "java.lang.String", "int", "boolean");
    public static final HookContract getContentProviderExternalHook = createHook("getContentProviderExternal", "android.app.ContentProviderHolder", HookDisposition.CUSTOM_ROUTE, "java.lang.String", "int", "android.os.IBinder", "java.lang.String");

    // --- Activity 启动 ---
    public static final HookContract startActivityHook = createHook("startActivity", "int", HookDisposition.CUSTOM_ROUTE, "android.app.IApplicationThread", "java.lang.String", "android.content.Intent", "java.lang.String", "android.os.IBinder", "java.lang.String", "int", "int", "android.app.ProfilerInfo", "android.os.Bundle");
    public static final HookContract startActivityWithFeatureHook = createHook("startActivityWithFeature", "int", HookDisposition.CUSTOM_ROUTE, "android.app.IApplicationThread", "java.lang.String", "java.lang.String", "android.content.Intent", "java.lang.String", "android.os.IBinder", "java.lang.String", "int", "int", "android.app.ProfilerInfo", "android.os.Bundle");

    // --- 广播 ---
    public static final HookContract registerReceiverHook = createHook("registerReceiver", "android.content.Intent", HookDisposition.HOST_NORMALIZE, "android.app.IApplicationThread", "java.lang.String", "android.content.IIntentReceiver", "android.content.IntentFilter", "java.lang.String", "int", "int");
    public static final HookContract registerReceiverWithFeatureHook = createHook("registerReceiverWithFeature", "android.content.Intent", HookDisposition.HOST_NORMALIZE, "android.app.IApplicationThread", "java.lang.String", "java.lang.String", "java.lang.String", "android.content.IIntentReceiver", "android.content.IntentFilter", "java.lang.String", "int", "int");
    public static final HookContract broadcastIntentHook = createHook("broadcastIntent", "int", HookDisposition.CUSTOM_ROUTE, "android.app.IApplicationThread", "android.content.Intent", "java.lang.String", "android.content.IIntentReceiver", "int", "java.lang.String", "android.os.Bundle", "java.lang.String[]", "int", "android.os.Bundle", "boolean", "boolean", "int");
    public static final HookContract broadcastIntentWithFeatureHook = createHook("broadcastIntentWithFeature", "int", HookDisposition.CUSTOM_ROUTE, "android.app.IApplicationThread", "java.lang.String", "android.content.Intent", "java.lang.String", "android.content.IIntentReceiver", "int", "java.lang.String", "android.os.Bundle", "java.lang.String[]", "java.lang.String[]", "java.lang.String[]", "int", "android.os.Bundle", "boolean", "boolean", "int");

    private static HookContract createHook(String methodName, String returnType, HookDisposition disposition, String... paramTypes) {
        return HookContract.builder(MethodSignature.create(serviceName, interfaceName, methodName, returnType, paramTypes), disposition)
                .variant("api35_runtime")
                .roleMask(limit)
                .unknownSignaturePolicy(SignaturePolicy.ALLOW_LEGACY_WITH_REPORT)
                .cacheRequirement(CacheMode.MULTIPLE)
                .build();
    }
}
