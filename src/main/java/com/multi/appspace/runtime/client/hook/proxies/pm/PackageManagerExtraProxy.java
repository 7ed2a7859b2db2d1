package com.multi.appspace.runtime.client.hook.proxies.pm;

import android.permission.IPermissionManager;

import com.multi.appspace.runtime.client.hook.base.ServiceHook;

/**
 * Hooks the permission manager ("permissionmgr"), which took the package manager's permission
 * calls; its calls pass through, seen by the hook layer.
 */
public class PackageManagerExtraProxy extends ServiceHook {

    public PackageManagerExtraProxy() {
        super(IPermissionManager.Stub.class, "permissionmgr");
    }
}
