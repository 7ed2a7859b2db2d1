package com.multi.appspace.runtime.client.hook.base;

import android.util.Log;

import com.multi.appspace.runtime.client.diagnostics.FrameworkIdentityAudit;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Wraps one framework interface (a binder's, or libcore's Os) in a dynamic proxy and dispatches
 * each call on it. A call whose exact signature has a contract follows the contract's disposition
 * and handler; a call whose name has contracts only for other signatures follows their
 * {@link SignaturePolicy}; any other call goes to the handler registered under its method name, or
 * to the real object. Every call is recorded with the {@link FrameworkIdentityAudit}.
 */
public class HookHost<T> implements InvocationHandler {
    private static final String LOG_TAG = "HookHost";

    private final T baseInterface;
    private final Object proxyInterface;
    /** Handlers by the binder method name they intercept. */
    private final Map<String, MethodHook> methodHooks = new ConcurrentHashMap<>();
    /** Contract bindings by their exact signature. */
    private final Map<MethodSignature, HookBinding> exactBindings = new ConcurrentHashMap<>();
    /** The same bindings by signature key (service, interface, method name). */
    private final Map<String, List<HookBinding>> keyBindings = new ConcurrentHashMap<>();
    private volatile String serviceName;
    private volatile HookPolicy.PolicyMode policy = HookPolicy.PolicyMode.NEVER;

    /**
     * The proxy implements every interface of the base object's class. A null base gives a null
     * proxy.
     */
    public HookHost(T base) {
        this.baseInterface = base;
        this.proxyInterface = base == null ? null : Proxy.newProxyInstance(
                base.getClass().getClassLoader(), interfacesOf(base.getClass()), this);
    }

    private static Class<?>[] interfacesOf(Class<?> type) {
        Set<Class<?>> interfaces = new LinkedHashSet<>();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            Collections.addAll(interfaces, c.getInterfaces());
        }
        return interfaces.toArray(new Class<?>[0]);
    }

    /** Registers the handler under its method name, replacing an earlier one; returns it. */
    public MethodHook addMethodProxy(MethodHook hook) {
        methodHooks.put(hook.getMethodName(), hook);
        return hook;
    }

    public HookBinding bindContract(HookContract contract) {
        return bindContractHandler(contract, null);
    }

    /**
     * Binds the contract's exact signature to the handler. With a null handler, calls of that
     * signature use the handler registered under the method name.
     */
    public HookBinding bindContractHandler(HookContract contract, MethodHook handler) {
        HookBinding binding = new HookBinding(contract, handler);
        exactBindings.put(contract.getKey(), binding);
        keyBindings.computeIfAbsent(contract.getKey().getKey(), k -> new CopyOnWriteArrayList<>())
                .add(binding);
        return binding;
    }

    /** Called by HookBase once the declared hooks and contracts are in place. */
    public void onHooksInstalled() {
        Log.d(LOG_TAG, "installed " + methodHooks.size() + " handlers, " + exactBindings.size()
                + " contracts on " + (baseInterface == null ? "null" : baseInterface.getClass().getName()));
    }

    /** The mode whose decision gives the log priority of each dispatched call. */
    public void setPolicy(HookPolicy.PolicyMode policy) {
        this.policy = policy;
    }

    /** The service tag of this host: contract signatures and audit records use it. */
    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    /** The handler registered under the method name, or null. */
    public MethodHook findHook(String methodName) {
        return methodHooks.get(methodName);
    }

    /** The contract binding for the method's exact signature under this service, or null. */
    public HookBinding bindingFor(Method method) {
        String service = serviceName;
        if (service == null || method == null) {
            return null;
        }
        return exactBindings.get(MethodSignature.of(service, method));
    }

    /** Takes over the other host's handlers, contract bindings, service name and policy. */
    public void copyHooks(HookHost<?> from) {
        methodHooks.putAll(from.methodHooks);
        exactBindings.putAll(from.exactBindings);
        for (Map.Entry<String, List<HookBinding>> entry : from.keyBindings.entrySet()) {
            keyBindings.computeIfAbsent(entry.getKey(), k -> new CopyOnWriteArrayList<>())
                    .addAll(entry.getValue());
        }
        serviceName = from.serviceName;
        policy = from.policy;
    }

    public T getBaseInterface() {
        return baseInterface;
    }

    public Object getProxyInterface() {
        return proxyInterface;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String service = serviceName;
        String methodName = method.getName();
        MethodSignature signature = service == null ? null : MethodSignature.of(service, method);
        HookBinding exact = signature == null ? null : exactBindings.get(signature);
        List<HookBinding> related = signature == null ? null : keyBindings.get(signature.getKey());

        ProxyResult.ProxyState state;
        HookBinding binding = null;
        MethodHook handler = null;
        if (exact != null) {
            binding = exact;
            HookDisposition disposition = exact.getContract().getDisposition();
            if (disposition == HookDisposition.SAFE_PASSTHROUGH) {
                state = ProxyResult.ProxyState.SAFE_PASSTHROUGH;
            } else if (!disposition.isEnabled()) {
                state = ProxyResult.ProxyState.PROXY_DISABLED;
            } else {
                handler = exact.getHandler() != null ? exact.getHandler() : findHook(methodName);
                state = handler != null ? ProxyResult.ProxyState.CONTRACT_PROXY
                        : ProxyResult.ProxyState.CONTRACT_NO_PROXY;
            }
        } else if (related != null && !related.isEmpty()) {
            binding = related.get(0);
            switch (binding.getContract().getUnknownSignaturePolicy()) {
                case ALLOW_LEGACY_WITH_REPORT:
                    handler = findHook(methodName);
                    state = ProxyResult.ProxyState.SIGNATURE_LEGACY;
                    break;
                case BLOCK_AND_REPORT:
                    state = ProxyResult.ProxyState.SIGNATURE_BLOCKED;
                    break;
                case CONTROLLED_UNSUPPORTED:
                    state = ProxyResult.ProxyState.SIGNATURE_UNSUPPORTED;
                    break;
                default:
                    state = ProxyResult.ProxyState.SIGNATURE_PASSTHROUGH;
                    break;
            }
        } else {
            handler = findHook(methodName);
            state = handler != null ? ProxyResult.ProxyState.NO_CONTRACT_PROXY
                    : ProxyResult.ProxyState.NO_CONTRACT_NO_PROXY;
        }
        if (handler != null && !handler.isEnabled()) {
            handler = null;
            state = ProxyResult.ProxyState.PROXY_DISABLED;
        }

        Object result = null;
        Throwable error = null;
        try {
            if (state == ProxyResult.ProxyState.SIGNATURE_UNSUPPORTED) {
                throw new UnsupportedOperationException("unsupported signature " + method);
            } else if (state == ProxyResult.ProxyState.SIGNATURE_BLOCKED) {
                result = defaultValue(method.getReturnType());
            } else if (handler != null && handler.beforeCall(baseInterface, method, args)) {
                result = handler.call(baseInterface, method, args);
                result = handler.afterCall(baseInterface, method, args, result);
            } else {
                if (handler != null) {
                    state = ProxyResult.ProxyState.ADAPTER_DECLINED;
                }
                result = method.invoke(baseInterface, args);
            }
        } catch (InvocationTargetException e) {
            error = e.getCause() != null ? e.getCause() : e;
        } catch (Throwable t) {
            error = t;
        }

        ProxyResult outcome = new ProxyResult(state, binding);
        if (state == ProxyResult.ProxyState.NO_CONTRACT_NO_PROXY) {
            FrameworkIdentityAudit.recordUnhandledInvocation(service, method, args);
        } else {
            FrameworkIdentityAudit.recordInvocation(service, method, args, outcome);
            FrameworkIdentityAudit.recordProxyOutcome(service, method, args, outcome, result, error);
        }
        logCall(service, method, state, handler, error);
        if (error != null) {
            throw error;
        }
        return result;
    }

    /**
     * Logs at the higher of the priorities the host policy and the handler's policy decide; -1
     * from both means no log.
     */
    private void logCall(String service, Method method, ProxyResult.ProxyState state,
                         MethodHook handler, Throwable error) {
        boolean hasHook = handler != null;
        boolean failed = error != null;
        int priority = policy.decide(hasHook, failed);
        if (handler != null) {
            priority = Math.max(priority, handler.getPolicyMode().decide(true, failed));
        }
        if (priority < 0) {
            return;
        }
        Log.println(priority, LOG_TAG, service + "#" + method.getName() + " state=" + state
                + (failed ? " error=" + error.getClass().getName() : ""));
    }

    private static Object defaultValue(Class<?> type) {
        if (type == boolean.class) {
            return false;
        }
        if (type == char.class) {
            return '\0';
        }
        if (type == byte.class) {
            return (byte) 0;
        }
        if (type == short.class) {
            return (short) 0;
        }
        if (type == int.class) {
            return 0;
        }
        if (type == long.class) {
            return 0L;
        }
        if (type == float.class) {
            return 0f;
        }
        if (type == double.class) {
            return 0d;
        }
        return null;
    }
}
