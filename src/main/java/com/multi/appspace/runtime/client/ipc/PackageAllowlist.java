package com.multi.appspace.runtime.client.ipc;

import android.content.pm.ServiceInfo;

import com.multi.appspace.runtime.client.hook.gms.GmsCompat;

/**
 * Which service binds of a guest go through a temp-process anchor: binds of the guest app to a
 * service of the GMS set that microG provides in the space, in another process of the same user.
 */
final class PackageAllowlist {

    private PackageAllowlist() {
    }

    /**
     * True when the anchor option is on, Play services come from microG, the caller is not
     * sandboxed, a guest app is bound in the calling process, the service belongs to the GMS set
     * and is not the caller's own, runs in a process other than the caller's and not in an
     * isolated process, and the bind is for the caller's own user.
     */
    static boolean isEligibleWithAnchorOption(boolean anchorOption, boolean microgMode,
                                              boolean sandboxed, String callerPackage,
                                              String callerProcess, int callerUserId,
                                              String servicePackage, String serviceProcess,
                                              int userId, int serviceFlags, long nowMillis,
                                              String instanceName) {
        return anchorOption && microgMode && !sandboxed && callerPackage != null
                && GmsCompat.isGmsPackage(servicePackage)
                && !callerPackage.equals(servicePackage)
                && !serviceProcess.equals(callerProcess)
                && (serviceFlags & ServiceInfo.FLAG_ISOLATED_PROCESS) == 0
                && userId == callerUserId;
    }
}
