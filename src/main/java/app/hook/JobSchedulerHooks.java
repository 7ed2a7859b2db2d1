/*
 * Builds HookContract constants for four methods of the "jobscheduler" service's IJobScheduler
 * interface. All four go through one createHook, which fixes the disposition, signature policy,
 * variant, role mask, cache mode and evidence kind, so the entries differ only in method name,
 * return type and parameters. Every parameter list starts with a String.
 */
package app.hook;

import com.multi.appspace.runtime.client.hook.base.CacheMode;
import com.multi.appspace.runtime.client.hook.base.HookContract;
import com.multi.appspace.runtime.client.hook.base.HookDisposition;
import com.multi.appspace.runtime.client.hook.base.MethodSignature;
import com.multi.appspace.runtime.client.hook.base.SignaturePolicy;

public final class JobSchedulerHooks {
    private JobSchedulerHooks() {
    }

    /**
     * Both names go into every MethodSignature built here. Like the other hook classes, they are
     * declared above the contract fields that read them.
     */
    private static final String serviceName = "jobscheduler";
    private static final String interfaceName = "android.app.job.IJobScheduler";
    private static final int limit = 6;

    // --- 基础作业调度 ---
    public static final HookContract scheduleHook = createHook("schedule", "int", "java.lang.String", "android.app.job.JobInfo");
    /**
     * Same as scheduleHook plus a trailing JobWorkItem.
     */
    public static final HookContract enqueueHook = createHook("enqueue", "int", "java.lang.String", "android.app.job.JobInfo", "android.app.job.JobWorkItem");

    // --- 作业管理 ---
    public static final HookContract cancelHook = createHook("cancel", "void", "java.lang.String", "int");
    /**
     * Shares the (String, int) parameter list with cancelHook, differing in name and in returning
     * JobInfo instead of void.
     */
    public static final HookContract getPendingJobHook = createHook("getPendingJob", "android.app.job.JobInfo", "java.lang.String", "int");

    private static HookContract createHook(String methodName, String returnType, String... paramTypes) {
        // Passes the literal 3 to evidenceMask, the value AudioHooks and NotificationHooks hold in
        // rangeKind. Unlike ClipboardHooks, this class pairs CUSTOM_ROUTE with
        // ALLOW_LEGACY_WITH_REPORT.
        return HookContract.builder(MethodSignature.create(serviceName, interfaceName, methodName, returnType, paramTypes), HookDisposition.CUSTOM_ROUTE)
                .variant("api34_api36_runtime")
                .roleMask(limit)
                .unknownSignaturePolicy(SignaturePolicy.ALLOW_LEGACY_WITH_REPORT)
                .cacheRequirement(CacheMode.MULTIPLE)
                .evidenceMask(3)
                .build();
    }
}
