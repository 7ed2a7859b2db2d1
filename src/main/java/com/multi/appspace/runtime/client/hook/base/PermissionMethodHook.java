package com.multi.appspace.runtime.client.hook.base;

/**
 * A permission check for the guest's uid, answered by the real system for the host's uid: the
 * permissions the guest really has are those of the process it runs in.
 */
public class PermissionMethodHook extends ResultMethodHook {

    public PermissionMethodHook(String methodName) {
        super(methodName);
    }
}
