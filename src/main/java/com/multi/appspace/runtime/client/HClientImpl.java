package com.multi.appspace.runtime.client;

import android.content.pm.ApplicationInfo;

/**
 * The guest app bound in this process: its ApplicationInfo, virtual uid and virtual pid. A process
 * that no guest app is bound to (main, server, a guest slot before its first bind) has none: no
 * package, and -1 for both ids.
 */
public final class HClientImpl {
    private static final HClientImpl INSTANCE = new HClientImpl();

    private volatile ApplicationInfo currentApplicationInfo;
    private volatile int vuid = -1;
    private volatile int vpid = -1;

    private HClientImpl() {
    }

    public static HClientImpl get() {
        return INSTANCE;
    }

    public String getCurrentPackage() {
        ApplicationInfo info = currentApplicationInfo;
        return info != null ? info.packageName : null;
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
}
