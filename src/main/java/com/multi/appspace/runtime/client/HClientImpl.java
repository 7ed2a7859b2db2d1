package com.multi.appspace.runtime.client;

import android.content.pm.ApplicationInfo;

import com.multi.appspace.runtime.os.OsUtils;
import com.multi.appspace.runtime.remote.DeviceInfo;

/**
 * The guest app bound in this process: its ApplicationInfo, process name, virtual uid and virtual
 * pid. A process that no guest app is bound to (main, server, a guest slot before its first bind)
 * has none: no package or process name, and -1 for both ids.
 */
public final class HClientImpl {
    private static final HClientImpl INSTANCE = new HClientImpl();

    private volatile ApplicationInfo currentApplicationInfo;
    private volatile int vuid = -1;
    private volatile int vpid = -1;
    private volatile DeviceInfo deviceInfo;
    private volatile String processName;

    private HClientImpl() {
    }

    public static HClientImpl get() {
        return INSTANCE;
    }

    public String getCurrentPackage() {
        ApplicationInfo info = currentApplicationInfo;
        return info != null ? info.packageName : null;
    }

    /** The guest process name this process was bound as, or null while none is bound. */
    public String getProcessName() {
        return processName;
    }

    public ApplicationInfo getCurrentApplicationInfo() {
        return currentApplicationInfo;
    }

    public int getVUid() {
        return vuid;
    }

    public int getVpid() {
        return vpid;
    }

    /** The base uid (app id) of the virtual uid; -1 while none is bound. */
    public int getBaseVUid() {
        return OsUtils.resolveUid(vuid);
    }

    /** The device identity the bound guest user sees, or null while none is bound. */
    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }
}
