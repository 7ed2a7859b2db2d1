/*
 * Forwards intercepted app-op proxy calls for note, start and finish to the matching plain or
 * per-device method on the same receiver, with the caller's uid and package name swapped in. call
 * asks buildCall for a CallSpec: buildArgs reshapes the arguments by phase and argument count,
 * then extractDeviceId reads the device id from the attribution source in the original arguments.
 * A nonzero id selects the method name with the ForDevice suffix, and insertDeviceId adds the id
 * to the arguments. resolveMethod then finds a public method that matches by name, arity and
 * argument types, caches it per hooked method, and the call is invoked reflectively.
 */
package com.multi.appspace.runtime.client.hook.proxies.appops;

import com.multi.appspace.runtime.client.hook.base.MethodHook;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A MethodHook whose reported name is supplied by the constructor, while the phase alone decides
 * which method is targeted and how arguments are rebuilt.
 */
final class AppOpsCallHandler extends MethodHook {
    /**
     * Each phase holds the base method name; buildCall appends ForDevice to it when the
     * attribution source carries a nonzero device id.
     */
    enum OpPhase {
        NOTE("noteOperation"),
        START("startOperation"),
        FINISH("finishOperation");

        final String methodName;

        OpPhase(String methodName) {
            this.methodName = methodName;
        }
    }

    /**
     * NO_DEVICE is both the value from extractDeviceId that keeps the plain method and the
     * constant that buildStartArgs places before DEVICE_UNSET at the end of its arguments.
     */
    static final int NO_DEVICE = 0;
    static final int DEVICE_UNSET = -1;
    private final String hookName;
    private final OpPhase phase;
    /**
     * Separate caches are needed because one hooked method can resolve to either the plain or the
     * ForDevice name, and each has a different arity.
     */
    private final ConcurrentHashMap<Method, Method> plainMethodCache = new ConcurrentHashMap<Method, Method>();
    private final ConcurrentHashMap<Method, Method> deviceMethodCache = new ConcurrentHashMap<Method, Method>();

    AppOpsCallHandler(String hookName, OpPhase phase) {
        this.hookName = hookName;
        this.phase = phase;
    }

    @Override
    public Object call(Object who, Method method, Object... args) throws Throwable {
        // MethodHook supplies the uid and package name written into every rebuilt argument array.
        CallSpec call = buildCall(
                phase,
                args,
                MethodHook.getUid(),
                MethodHook.getPackageName()
        );
        Method target = resolveMethod(who, method, call);
        // A null result means no public method on either candidate class accepted these argument
        // types, so the call fails instead of reaching the proxy method.
        if (target == null) {
            throw new NoSuchMethodException(call.methodName + " with " + call.args.length + " compatible parameters");
        }
        // setAccessible is skipped when the method is public and declared in a public class, since
        // invoke already succeeds there.
        if (!target.isAccessible() && !(Modifier.isPublic(target.getModifiers())
                && Modifier.isPublic(target.getDeclaringClass().getModifiers()))) target.setAccessible(true);
        return target.invoke(who, call.args);
    }

    @Override
    public String getMethodName() {
        return hookName;
    }

    /**
     * The null check comes first because the switch below would throw NullPointerException on a
     * null phase.
     */
    static Object[] buildArgs(OpPhase phase, Object[] proxyArgs, int uid, String packageName) throws Exception {
        if (phase == null || proxyArgs == null) {
            throw new IllegalArgumentException("operation/proxyArgs missing");
        }
        // Rebuilds the proxy call's arguments for the plain operation; `null` fills the
        // attribution-tag argument.
        switch (phase) {
            case NOTE:
                return buildNoteArgs(proxyArgs, uid, packageName);
            case START:
                return buildStartArgs(proxyArgs, uid, packageName);
            case FINISH:
                return buildFinishArgs(proxyArgs, uid, packageName);
            default:
                throw new IllegalArgumentException("unsupported operation=" + phase);
        }
    }

    /**
     * For example, a START call whose attribution source reports device 2 becomes
     * startOperationForDevice with 12 arguments, while device 0 keeps startOperation with 11.
     */
    static CallSpec buildCall(OpPhase phase, Object[] proxyArgs, int uid, String packageName) throws Exception {
        Object[] args = buildArgs(phase, proxyArgs, uid, packageName);
        int deviceId = extractDeviceId(phase, proxyArgs);
        if (deviceId == NO_DEVICE) {
            return new CallSpec(phase.methodName, args, false);
        }
        String methodName = phase.methodName + "ForDevice";
        return new CallSpec(methodName, insertDeviceId(phase, args, deviceId), true);
    }

    /**
     * Finds the attribution source by position: the 10-argument NOTE form has none, the
     * 10-argument START form and 3-argument FINISH form use index 1, and every other form uses
     * index 2.
     */
    private static int extractDeviceId(OpPhase phase, Object[] proxyArgs) throws Exception {
        Object attributionSource;
        switch (phase) {
            case NOTE:
                attributionSource = proxyArgs.length == 10 ? null : proxyArgs[1];
                break;
            case START:
                attributionSource = proxyArgs.length == 10 ? proxyArgs[1] : proxyArgs[2];
                break;
            case FINISH:
                attributionSource = proxyArgs.length == 3 ? proxyArgs[1] : proxyArgs[2];
                break;
            default:
                throw new IllegalArgumentException("unsupported operation=" + phase);
        }
        // A missing attribution source is treated as the default device, so the plain method is
        // called.
        if (attributionSource == null) {
            return NO_DEVICE;
        }
        // The getDeviceId getter is tried first; the field is read only when the getter does not
        // exist. Exceptions thrown by the getter itself are passed on.
        try {
            Method getDeviceId = attributionSource.getClass().getMethod("getDeviceId");
            if (!getDeviceId.isAccessible() && !(Modifier.isPublic(getDeviceId.getModifiers())
                    && Modifier.isPublic(getDeviceId.getDeclaringClass().getModifiers()))) {
                getDeviceId.setAccessible(true);
            }
            Object value = getDeviceId.invoke(attributionSource);
            if (value instanceof Integer) {
                return (Integer) value;
            }
            // A non-Integer or null result is an error and is not mapped to NO_DEVICE.
            throw new IllegalStateException("AttributionSource.getDeviceId returned " + value);
        } catch (NoSuchMethodException ignored) {
            // No getter: fall back to the deviceId field, public first, then declared.
            Field field;
            try {
                field = attributionSource.getClass().getField("deviceId");
            } catch (NoSuchFieldException e) {
                try {
                    field = attributionSource.getClass().getDeclaredField("deviceId");
                } catch (NoSuchFieldException e2) {
                    // A source that exposes neither a getter nor a field is treated as the default
                    // device.
                    return NO_DEVICE;
                }
            }
            if (!field.isAccessible() && !(Modifier.isPublic(field.getModifiers())
                    && Modifier.isPublic(field.getDeclaringClass().getModifiers()))) {
                field.setAccessible(true);
            }
            Object value = field.get(attributionSource);
            if (value instanceof Integer) {
                return (Integer) value;
            }
            throw new IllegalStateException("AttributionSourceState.deviceId returned " + value);
        }
    }

    /**
     * Reads the token from an attribution source, first through getToken and then through the
     * public token field. The field is also tried when the getter returns null, and a missing
     * field propagates as NoSuchFieldException.
     */
    private static Object extractToken(Object attributionSource) throws Exception {
        if (attributionSource == null) {
            throw new IllegalArgumentException("attributionSource == null");
        }
        try {
            Method getToken = attributionSource.getClass().getMethod("getToken");
            if (!getToken.isAccessible()) {
                getToken.setAccessible(true);
            }
            Object token = getToken.invoke(attributionSource);
            if (token != null) {
                return token;
            }
        } catch (NoSuchMethodException ignored) {
            // Token field fallback below.
        }
        Field field = attributionSource.getClass().getField("token");
        if (!field.isAccessible()) {
            field.setAccessible(true);
        }
        Object token = field.get(attributionSource);
        if (token == null) {
            throw new IllegalStateException("AttributionSource token is null");
        }
        return token;
    }

    /**
     * On a cache hit the receiver and argument types are not checked again, so the first
     * successful lookup for a hooked method decides every later call.
     */
    private Method resolveMethod(Object who, Method hookedMethod, CallSpec call) {
        ConcurrentHashMap<Method, Method> cache = call.deviceAware ? deviceMethodCache : plainMethodCache;
        Method cached = cache.get(hookedMethod);
        if (cached != null) {
            return cached;
        }
        // The declaring class of the hooked method is searched first, then the receiver's runtime
        // class, which may declare methods the interface does not.
        Method method = findCompatibleMethod(hookedMethod.getDeclaringClass(), call.methodName, call.args);
        if (method == null && who != null) {
            method = findCompatibleMethod(who.getClass(), call.methodName, call.args);
        }
        if (method == null) {
            return null;
        }
        // putIfAbsent lets concurrent first calls agree on one Method even if both ran the search.
        Method previous = cache.putIfAbsent(hookedMethod, method);
        return previous != null ? previous : method;
    }

    /**
     * getMethods covers public methods only, inherited ones included, and the first match in their
     * order wins.
     */
    static Method findCompatibleMethod(Class<?> owner, String methodName, Object[] args) {
        if (owner == null) {
            return null;
        }
        for (Method method : owner.getMethods()) {
            if (!methodName.equals(method.getName()) || method.getParameterTypes().length != args.length) {
                continue;
            }
            if (isCompatible(method.getParameterTypes(), args)) {
                return method;
            }
        }
        return null;
    }

    private static Object[] buildNoteArgs(Object[] proxyArgs, int uid, String packageName) {
        // The 10-argument form is taken only when index 1 is an Integer. Its indexes 7 to 9 become
        // the trailing three arguments, giving 7 in all; any other length must be exactly 6.
        if (proxyArgs.length == 10 && proxyArgs[1] instanceof Integer) {
            return new Object[]{
                    proxyArgs[0],
                    Integer.valueOf(uid),
                    packageName,
                    null,
                    proxyArgs[7],
                    proxyArgs[8],
                    proxyArgs[9]
            };
        }
        // In the 6-argument form index 1 is skipped, because extractDeviceId reads it as the
        // attribution source; indexes 2 to 4 are kept.
        checkArgCount(proxyArgs, 6, "noteProxyOperation");
        return new Object[]{
                proxyArgs[0],
                Integer.valueOf(uid),
                packageName,
                null,
                proxyArgs[2],
                proxyArgs[3],
                proxyArgs[4]
        };
    }

    private static Object[] buildStartArgs(Object[] proxyArgs, int uid, String packageName) throws Exception {
        // In the 10-argument form index 1 is the attribution source, so its token is placed first
        // and indexes 2 to 5 follow the null tag, giving 11 arguments.
        if (proxyArgs.length == 10) {
            Object token = extractToken(proxyArgs[1]);
            return new Object[]{
                    token,
                    proxyArgs[0],
                    Integer.valueOf(uid),
                    packageName,
                    null,
                    proxyArgs[2],
                    proxyArgs[3],
                    proxyArgs[4],
                    proxyArgs[5],
                    Integer.valueOf(NO_DEVICE),
                    Integer.valueOf(DEVICE_UNSET)
            };
        }
        // In the 11-argument form index 2 (the attribution source) is dropped, and indexes 3 to 6
        // take the same places as 2 to 5 above.
        checkArgCount(proxyArgs, 11, "startProxyOperation");
        return new Object[]{
                proxyArgs[0],
                proxyArgs[1],
                Integer.valueOf(uid),
                packageName,
                null,
                proxyArgs[3],
                proxyArgs[4],
                proxyArgs[5],
                proxyArgs[6],
                Integer.valueOf(NO_DEVICE),
                Integer.valueOf(DEVICE_UNSET)
        };
    }

    private static Object[] buildFinishArgs(Object[] proxyArgs, int uid, String packageName) throws Exception {
        // In the 3-argument form the token comes from the attribution source at index 1 and index
        // 2 is discarded; the result always has 5 arguments.
        if (proxyArgs.length == 3) {
            Object token = extractToken(proxyArgs[1]);
            return new Object[]{
                    token,
                    proxyArgs[0],
                    Integer.valueOf(uid),
                    packageName,
                    null
            };
        }
        // In the 4-argument form indexes 0 and 1 are kept, and the attribution source at 2 and the
        // value at 3 are dropped.
        checkArgCount(proxyArgs, 4, "finishProxyOperation");
        return new Object[]{
                proxyArgs[0],
                proxyArgs[1],
                Integer.valueOf(uid),
                packageName,
                null
        };
    }

    /**
     * The parameter holds the rebuilt arguments, not the proxy's. For NOTE, [a, uid, pkg, null, x,
     * y, z] becomes [a, uid, pkg, null, dev, x, y, z]. For FINISH, index 5 equals the length, so
     * the id is appended.
     */
    private static Object[] insertDeviceId(OpPhase phase, Object[] proxyArgs, int deviceId) {
        int insertIndex;
        switch (phase) {
            case NOTE:
                insertIndex = 4;
                break;
            case START:
                insertIndex = 5;
                break;
            case FINISH:
                insertIndex = 5;
                break;
            default:
                throw new IllegalArgumentException("unsupported operation=" + phase);
        }
        Object[] target = new Object[proxyArgs.length + 1];
        System.arraycopy(proxyArgs, 0, target, 0, insertIndex);
        target[insertIndex] = Integer.valueOf(deviceId);
        // When insertIndex equals the array length, as with FINISH, this copies zero elements.
        System.arraycopy(proxyArgs, insertIndex, target, insertIndex + 1, proxyArgs.length - insertIndex);
        return target;
    }

    private static void checkArgCount(Object[] proxyArgs, int expected, String methodName) {
        if (proxyArgs.length != expected) {
            throw new IllegalArgumentException(methodName + " expected " + expected
                    + " arguments but received " + proxyArgs.length);
        }
    }

    /**
     * Assumes values has at least as many entries as parameters; findCompatibleMethod makes sure
     * the two lengths are equal.
     */
    private static boolean isCompatible(Class<?>[] parameters, Object[] values) {
        for (int i = 0; i < parameters.length; i++) {
            Object value = values[i];
            Class<?> parameter = parameters[i];
            // Null can only fill a reference parameter; a primitive parameter rejects it because
            // unboxing would fail.
            if (value == null) {
                if (parameter.isPrimitive()) {
                    return false;
                }
                continue;
            }
            // Primitive parameters are checked against their wrapper class, so an Integer value
            // matches an int parameter.
            Class<?> target = boxedType(parameter);
            if (!target.isInstance(value)) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> boxedType(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == Integer.TYPE) return Integer.class;
        if (type == Boolean.TYPE) return Boolean.class;
        if (type == Long.TYPE) return Long.class;
        if (type == Float.TYPE) return Float.class;
        if (type == Double.TYPE) return Double.class;
        if (type == Byte.TYPE) return Byte.class;
        if (type == Short.TYPE) return Short.class;
        if (type == Character.TYPE) return Character.class;
        // Only void reaches this line, and it is returned unchanged, so no argument value can
        // match it.
        return type;
    }

    /**
     * Carries the method name, final arguments and a flag that selects the cache in resolveMethod;
     * it is built only by buildCall.
     */
    static final class CallSpec {
        final String methodName;
        final Object[] args;
        final boolean deviceAware;

        CallSpec(String methodName, Object[] args, boolean deviceAware) {
            this.methodName = methodName;
            this.args = args;
            this.deviceAware = deviceAware;
        }
    }
}
