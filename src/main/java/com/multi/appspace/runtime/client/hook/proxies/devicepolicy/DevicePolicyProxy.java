/*
 * Wraps the "device_policy" binder service and adds one handler for getStorageEncryptionStatus.
 * The handler overwrites the call's first argument with the host package name, then invokes the
 * real method reflectively on the receiver.
 */
package com.multi.appspace.runtime.client.hook.proxies.devicepolicy;

import com.multi.appspace.runtime.client.core.SpaceRuntime;
import com.multi.appspace.runtime.client.hook.base.MethodHook;
import com.multi.appspace.runtime.client.hook.base.ServiceHook;

import devicepolicy.DevicePolicyManagerMirror.DevicePolicyStubMirror;

import java.lang.reflect.Method;

public class DevicePolicyProxy extends ServiceHook {

    public DevicePolicyProxy() {
        super(DevicePolicyStubMirror.asInterface, "device_policy");
    }

    @Override
    protected void installDeclaredHooks() {
        super.installDeclaredHooks();
        registerHandler(new StorageEncryptionHook());
    }

    private static class StorageEncryptionHook extends MethodHook {

        @Override
        public String getMethodName() {
            return "getStorageEncryptionStatus";
        }

        /**
         * Replaces the whole call rather than adjusting arguments in beforeCall. It expects at
         * least one argument, and the result or exception from invoke goes straight back to the
         * caller.
         */
        @Override
        public Object call(Object receiver, Method method, Object... args) throws Throwable {
            // The caller package must be the host's package
            args[0] = SpaceRuntime.get().getHostPackageName();
            return method.invoke(receiver, args);
        }
    }
}
