package com.multi.appspace.runtime.client.hook.proxies.user;

import android.os.IUserManager;

import com.multi.appspace.runtime.client.hook.base.ServiceHook;

/**
 * Hooks the "user" service; its calls pass through, seen by the hook layer.
 */
public class UserManagerProxy extends ServiceHook {

    public UserManagerProxy() {
        super(IUserManager.Stub.class, "user");
    }
}
