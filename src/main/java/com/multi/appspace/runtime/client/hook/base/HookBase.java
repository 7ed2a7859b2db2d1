package com.multi.appspace.runtime.client.hook.base;

import android.content.Context;

import com.multi.appspace.runtime.client.core.SpaceRuntime;
import com.multi.appspace.runtime.client.diagnostics.FrameworkIdentityAudit;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;

import task.Task;

public abstract class HookBase<T extends HookHost> implements Task {

    protected T hook;

    /**
     * Order: the field is set first because installDeclaredHooks reads it, then onHooksInstalled,
     * then the subclass callback, and the policy last. onHookAttached runs before subclass field
     * initialisers.
     */
    public HookBase(T hook) {
        this.hook = hook;
        installDeclaredHooks();
        if (hook != null) {
            hook.onHooksInstalled();
        }
        onHookAttached(hook);
        HookPolicy policy = this.getClass().getAnnotation(HookPolicy.class);
        if (policy != null) {
            hook.setPolicy(policy.value());
        }
    }

    public MethodHook registerHandler(MethodHook handler) {
        return hook.addMethodProxy(handler);
    }

    protected void onHookAttached(T hook) {
    }

    protected final HookBinding addContract(HookContract contract) {
        return hook.bindContract(contract);
    }

    protected final HookBinding addContractWithHandler(HookContract contract, MethodHook handler) {
        return hook.bindContractHandler(contract, handler);
    }

    /**
     * A null array is ignored. Every contract shares the same handler.
     */
    protected final void addContractsWithHandler(MethodHook handler, HookContract... contracts) {
        if (contracts == null) {
            return;
        }
        for (HookContract contract : contracts) {
            addContractWithHandler(contract, handler);
        }
    }

    protected final void addContracts(HookContract... contracts) {
        addContractsWithHandler(null, contracts);
    }

    protected final void registerService(String serviceName) {
        // Null hooks skip naming and the identity audit.
        if (hook == null) {
            return;
        }
        hook.setServiceName(serviceName);
        FrameworkIdentityAudit.enumerateFrameworkInterface(serviceName, hook);
    }

    public Context getContext() {
        return SpaceRuntime.get().getContext();
    }

    public T getHook() {
        return hook;
    }

    private void installHook(Class<?> hookClazz) {
        try {
            // Uses the first declared constructor, and reflection does not guarantee constructor
            // order. A constructor with parameters receives this as its only argument.
            Constructor<?> defConstructor = hookClazz.getDeclaredConstructors()[0];
            if (!defConstructor.isAccessible()) {
                defConstructor.setAccessible(true);
            }
            Class<?>[] parameterTypes = defConstructor.getParameterTypes();
            MethodHook hookMethod;
            if (parameterTypes.length == 0) {
                hookMethod = (MethodHook) defConstructor.newInstance();
            } else {
                hookMethod = (MethodHook) defConstructor.newInstance(this);
            }
            hook.addMethodProxy(hookMethod);
        } catch (Throwable e) {
            throw new RuntimeException("Unable to instance Hook : " + hookClazz + " : " + e.getMessage());
        }
    }

    // Instantiates every concrete MethodHook declared in the class named by @HookGroup.
    protected void installDeclaredHooks() {
        // Without a hook there is nothing to attach method hooks to.
        if (hook == null) {
            return;
        }
        HookGroup currentHookGroup = this.getClass().getAnnotation(HookGroup.class);
        if (currentHookGroup != null) {
            Class<?> group = currentHookGroup.value();
            Class<?>[] list = group.getDeclaredClasses();
            for (Class<?> i : list) {
                int mod = i.getModifiers();
                if (Modifier.isAbstract(mod)) {
                    continue;
                }
                if (MethodHook.class.isAssignableFrom(i)
                    && i.getAnnotation(SkipHook.class) == null) {
                    installHook(i);
                }
            }
        }
    }

    @Override
    public abstract void run() throws Throwable;
}
