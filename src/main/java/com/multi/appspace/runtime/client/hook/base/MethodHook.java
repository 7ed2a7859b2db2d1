package com.multi.appspace.runtime.client.hook.base;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.multi.appspace.runtime.client.HClientImpl;
import com.multi.appspace.runtime.client.core.SpaceRuntime;
import com.multi.appspace.runtime.client.ipc.LocationIpcClient;
import com.multi.appspace.runtime.helper.utils.ActivityUtils;
import com.multi.appspace.runtime.os.OsUtils;
import com.multi.appspace.runtime.remote.DeviceInfo;

import java.lang.reflect.Method;

/**
 * 方法 Hook — 所有单个方法 Hook 拦截器的基类。
 */
public abstract class MethodHook {

    private boolean enabled = true;
    /**
     * Used when the class carries no HookPolicy annotation.
     */
    private HookPolicy.PolicyMode policy = HookPolicy.PolicyMode.NEVER;

    public MethodHook() {
        // Reads the annotation of the concrete runtime class, so each subclass supplies its own
        // policy.
        HookPolicy hookPolicy = getClass().getAnnotation(HookPolicy.class);
        if (hookPolicy != null) {
            policy = hookPolicy.value();
        }
    }

    // 前置钩子 — 默认返回 {@code true}。
    public boolean beforeCall(Object who, Method method, Object... args) {
        return true;
    }

    // 原方法调用 — 默认调用 {@code method.invoke}。
    public Object call(Object who, Method method, Object... args) throws Throwable {
        // Exceptions thrown by the target arrive wrapped in InvocationTargetException. For a
        // static method, who may be null.
        return method.invoke(who, args);
    }

    // 后置钩子 — 默认原样返回 {@code result}。
    public Object afterCall(Object who, Method method, Object[] args, Object result)
            throws Throwable {
        return result;
    }

    // Hook 的名称，用于 toString。
    public abstract String getMethodName();

    // ——— 以下为各 Hook 子类可用的工具方法 ———

    /**
     * 返回当前包名。
     */
    public static String getCurrentPackage() {
        return HClientImpl.get().getCurrentPackage();
    }

    public static int getAppId() {
        // Derived from the virtual uid, not the host process uid.
        return OsUtils.getAppId(getVirtualUid());
    }

    /** The virtual user of the guest app in this process. */
    public static int getAppUserId() {
        return getUserId();
    }

    /** The package of the guest app in this process. */
    public static String getAppPackage() {
        return getCurrentPackage();
    }

    /** The guest package of this process, as {@link #getCurrentPackage()}. */
    public static String getAppPkg() {
        return getCurrentPackage();
    }

    /** The guest's virtual uid, as {@link #getVirtualUid()}. */
    public static int getAppUid() {
        return getVirtualUid();
    }

    /** The host's package, the one the real system knows. */
    public static String getHostPackageName() {
        return SpaceRuntime.get().getHostPackageName();
    }

    /** The uid the real system knows this process by, the host's; pairs with getPackageName. */
    public static int getUid() {
        return SpaceRuntime.get().getUid();
    }

    /** The package the real system knows for {@link #getUid()}: the host's. */
    public static String getPackageName() {
        return getHostPackageName();
    }

    /** True in a guest app process ("<host>:pN"). */
    public static boolean isAppProcess() {
        return SpaceRuntime.get().isGuestAppProcess();
    }

    protected static int getVirtualUid() {
        return HClientImpl.get().getVUid();
    }

    protected static int getUserId() {
        return SpaceRuntime.get().getUserId();
    }

    protected static int getBaseUid() {
        return HClientImpl.get().getBaseVUid();
    }

    protected static DeviceInfo getDeviceInfo() {
        return HClientImpl.get().getDeviceInfo();
    }

    protected static Context getContext() {
        return SpaceRuntime.get().getContext();
    }

    protected PackageManager getPackageManager() {
        return SpaceRuntime.getPackageManager();
    }

    public static String getProcessName() {
        return SpaceRuntime.get().getProcessName();
    }

    // 交由 SpaceRuntime 检查给定包名。
    public boolean isPackageAllowed(String packageName) {
        return SpaceRuntime.get().isPackageAllowed(packageName);
    }

    protected static boolean isSpaceReady() {
        return SpaceRuntime.get().isReady();
    }

    protected static boolean isSpaceStarted() {
        return SpaceRuntime.get().isSpaceStarted();
    }

    /** 当前包在当前用户下的模式是否不为 0。 */
    protected static boolean isModeEnabled() {
        // Goes through LocationIpcClient on every call; nothing is cached. Only a mode of exactly
        // 0 counts as off.
        return LocationIpcClient.getInstance()
                .getMode2(OsUtils.myUserId(), HClientImpl.get().getCurrentPackage())
                != 0;
    }

    protected static boolean isInitialized() {
        return SpaceRuntime.get().isSpaceStarted();
    }

    /**
     * 给定应用的包名是否与 {@link #getProcessName()} 相同，或被运行时识别为自身的应用。
     */
    public static boolean isSelfPackage(ApplicationInfo info) {
        // info must be non-null. A process name matches only a process named exactly after the
        // package. A secondary process such as "pkg:remote" relies on the other two checks.
        return getProcessName().equals(info.packageName)
                || ActivityUtils.isSelfApplication(info)
                || SpaceRuntime.get().isRuntimePackage(info.packageName);
    }

    @Override
    public String toString() {
        return "Method : " + getMethodName();
    }

    /** Hook 是否已启用。 */
    public boolean isEnabled() {
        return enabled;
    }

    /** 设为 {@code false} 可在运行时关闭某一个 Hook。 */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** 策略模式，取自类上的 {@link HookPolicy} 注解，默认为 NEVER。 */
    public HookPolicy.PolicyMode getPolicyMode() {
        return policy;
    }

    /** 子类可以覆盖默认策略。 */
    public void setPolicyMode(HookPolicy.PolicyMode mode) {
        // Replaces the annotation value for this instance only.
        this.policy = mode;
    }
}
