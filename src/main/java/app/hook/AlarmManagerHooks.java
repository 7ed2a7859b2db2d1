package app.hook;

import com.multi.appspace.runtime.client.hook.base.CacheMode;
import com.multi.appspace.runtime.client.hook.base.HookContract;
import com.multi.appspace.runtime.client.hook.base.HookDisposition;
import com.multi.appspace.runtime.client.hook.base.MethodSignature;
import com.multi.appspace.runtime.client.hook.base.SignaturePolicy;

/**
 * Contracts for the "alarm" binder service, the ones AlarmManagerHook binds. set and the exact
 * alarm checks carry the host's package; remove passes through; removeAll is answered without
 * the service.
 */
public final class AlarmManagerHooks {
    private AlarmManagerHooks() {
    }

    private static final String serviceName = "alarm";
    private static final String interfaceName = "android.app.IAlarmManager";
    private static final int limit = 6;

    // --- 闹钟设置与移除 ---
    public static final HookContract setHook = createHook("set", "void", HookDisposition.HOST_NORMALIZE, "java.lang.String", "int", "long", "long", "long", "int", "android.app.PendingIntent", "android.app.IAlarmListener", "java.lang.String", "android.os.WorkSource", "android.app.AlarmManager$AlarmClockInfo");
    public static final HookContract removeHook = createHook("remove", "void", HookDisposition.SAFE_PASSTHROUGH, "android.app.PendingIntent", "android.app.IAlarmListener");
    public static final HookContract removeAllHook = createHook("removeAll", "void", HookDisposition.CONTROLLED_UNSUPPORTED, "java.lang.String");

    // --- 精确闹钟权限 ---
    public static final HookContract canScheduleExactAlarmsHook = createHook("canScheduleExactAlarms", "boolean", HookDisposition.HOST_NORMALIZE, "java.lang.String");
    public static final HookContract hasScheduleExactAlarmHook = createHook("hasScheduleExactAlarm", "boolean", HookDisposition.HOST_NORMALIZE, "java.lang.String", "int");

    private static HookContract createHook(String methodName, String returnType, HookDisposition disposition, String... paramTypes) {
        return HookContract.builder(MethodSignature.create(serviceName, interfaceName, methodName, returnType, paramTypes), disposition)
                .variant("api34_api36_runtime")
                .roleMask(limit)
                .unknownSignaturePolicy(SignaturePolicy.ALLOW_LEGACY_WITH_REPORT)
                .cacheRequirement(CacheMode.MULTIPLE)
                .build();
    }
}
