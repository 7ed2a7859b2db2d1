package com.multi.appspace.runtime.client.hook.base;

import android.os.IBinder;
import android.os.IInterface;

import refs.ServiceManagerRef;

/**
 * Binds a hook to a named system service. Constructors that take a stub fetch the currently
 * registered binder when the hook is constructed.
 */
public abstract class ServiceHook extends HookBase<HookBinder> {

    protected String serviceName;

    public ServiceHook(mirror.ReflectedField<IInterface> stubField, String serviceName) {
        this(new HookBinder(stubField, ServiceManagerRef.getService.call(serviceName)), serviceName);
    }

    public ServiceHook(Class<?> stubClass, String serviceName) {
        this(new HookBinder(stubClass, ServiceManagerRef.getService.call(serviceName)), serviceName);
    }

    public ServiceHook(IInterface serviceInterface, String serviceName) {
        this(new HookBinder(serviceInterface), serviceName);
    }

    public ServiceHook(HookBinder service, String serviceName) {
        super(service);
        this.serviceName = serviceName;
        // Called here, after super has installed the declared hooks, so the name is recorded on a
        // fully built hook.
        registerService(serviceName);
    }

    @Override
    public void run() throws Throwable {
        getHook().replaceService(serviceName);
    }

    @Override
    public boolean needsInstall() {
        // Returns false whenever no binder is registered under the name.
        IBinder binder = ServiceManagerRef.getService.call(serviceName);
        return binder != null && getHook() != binder;
    }

}
