/*
 * Intercepts the app-side activity client controller by swapping the object held by the platform's
 * ActivityClient for a dynamic proxy that wraps the original. The controller may sit inside a
 * singleton wrapper or in a plain field. install locates the field by reflection, stores the
 * original and the proxy in static state and sets installed. isAlreadyHooked re-reads the field to
 * see whether the proxy is still in place. The proxy's handler answers calls carrying a token
 * known to FakeActivityRuntime with synthesized values, reporting finish calls to that runtime
 * first. It answers caller queries from the ActivityManagerClient record and forwards everything
 * else to the original controller.
 */
package com.multi.appspace.runtime.client.hook.delegate;

import android.content.ComponentName;
import android.os.IBinder;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.multi.appspace.runtime.client.core.SpaceRuntime;
import com.multi.appspace.runtime.client.ipc.ActivityManagerClient;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Set;

import sysprop.SystemPropertyReader;

/**
 * All state is static and process-wide; install and isAlreadyHooked are static synchronized, so
 * they serialize on the class object.
 */
final class ActivityClientHook {
    private static final String TAG = "V3FakeActivityClient";
    private static final String CALLER_TAG = "VAActivityCaller";
    private static final String PROP_FAKE_AMS_LOG = "debug.hyper.fake_ams_log";
    private static final String PROP_CALLER_LOG = "debug.hyper.va_caller_log";
    private static final String ACTIVITY_CLIENT_CLASS = "android.app.ActivityClient";
    private static final String CONTROLLER_CLASS = "android.app.IActivityClientController";
    /**
     * Keys of the form "method:category" that have already been logged once; entries are only
     * added, so the set holds at most one entry per distinct pair.
     */
    private static final Set<String> loggedCallers = new HashSet();
    /**
     * Set to true by install, or when a replace step finds our proxy already in place; nothing
     * shown here sets it back to false.
     */
    private static boolean installed;
    /**
     * The controller the current proxy forwards to; it is left unchanged when an existing proxy is
     * reused.
     */
    private static Object originalController;
    private static Object proxyController;

    private ActivityClientHook() {
    }

    /**
     * The default "0" makes an unset property read as disabled. The accepted values are "1"
     * exactly, or "true", "y", "yes" and "on" in any case, so "YES" gives true while "0" or
     * "false" gives false.
     */
    private static boolean isPropertyEnabled(String key) {
        String value = SystemPropertyReader.get(key, "0");
        if (!TextUtils.isEmpty(value)) {
            if (!"1".equals(value)) {
                if (!"true".equalsIgnoreCase(value)) {
                    if (!"y".equalsIgnoreCase(value)) {
                        if (!"yes".equalsIgnoreCase(value)) {
                            return "on".equalsIgnoreCase(value);
                        }
                    }
                }
            }
            return true;
        }
        return false;
    }

    // Checks whether the controller currently held by ActivityClient is still our proxy.
    static synchronized boolean isAlreadyHooked() {
        if (!installed) {
            return false;
        }
        // Any reflection failure, including a singleton-like value whose chain lacks mInstance,
        // ends in false rather than an exception.
        try {
            Class activityClientClass = Class.forName(ACTIVITY_CLIENT_CLASS);
            Class controllerClass = Class.forName(CONTROLLER_CLASS);
            // Every static field is scanned. The first singleton-like wrapper whose known or
            // current value is a controller decides the answer; all other values are skipped.
            for (Field declaredField : activityClientClass.getDeclaredFields()) {
                if (Modifier.isStatic(declaredField.getModifiers())) {
                    declaredField.setAccessible(true);
                    Object singleton = declaredField.get(null);
                    if (singleton != null && hasInstanceField(singleton)) {
                        Field knownInstanceField = findFieldOrNull(singleton.getClass(), "mKnownInstance");
                        Object controller = null;
                        if (knownInstanceField != null) {
                            controller = knownInstanceField.get(singleton);
                        }
                        // mKnownInstance is checked before mInstance, which is the same order
                        // installSingleton writes them.
                        if (controllerClass.isInstance(controller)) {
                            return isHookProxy(controller);
                        }
                        Object instance = findField(singleton.getClass(), "mInstance").get(singleton);
                        if (controllerClass.isInstance(instance)) {
                            return isHookProxy(instance);
                        }
                    }
                }
            }
            return false;
        } catch (Throwable th) {
        }
        return false;
    }

    private static boolean isFakeAmsLogEnabled() {
        return isPropertyEnabled(PROP_FAKE_AMS_LOG);
    }

    private static boolean isObjectMethod(Method method) {
        return method.getDeclaringClass() == Object.class;
    }

    /**
     * Only a reflection proxy whose handler is this class's ControllerHandler counts. A proxy
     * placed by other code is treated as an ordinary controller and gets wrapped.
     */
    private static boolean isHookProxy(Object controller) {
        if (controller != null) {
            if (!Proxy.isProxyClass(controller.getClass())) {
                return false;
            }
            try {
                return Proxy.getInvocationHandler(controller) instanceof ControllerHandler;
            } catch (Throwable ex) {
                return false;
            }
        }
        return false;
    }

    private static void logFakeAms(String message) {
        if (isFakeAmsLogEnabled()) {
            Log.i(TAG, message);
        }
    }

    private static void logCaller(String message) {
        if (isPropertyEnabled(PROP_CALLER_LOG)) {
            Log.i(CALLER_TAG, message);
        }
    }

    // Logs every caller result when enabled, otherwise only the first one per method and category.
    private static void logCallerResult(String methodName, Object result) {
        String tag;
        String category = classifyPackage(result);
        // Because of the short-circuit, markLogged is not called while the property is on, so keys
        // seen during verbose logging can still log once after it is turned off.
        if (isPropertyEnabled(PROP_CALLER_LOG) || markLogged(methodName + ":" + category)) {
            tag = "VAActivityCaller";
        } else {
            return;
        }
        // The token part is always the literal NORMAL; only the method and category vary.
        Log.i(tag, "method=" + methodName + " token=" + "NORMAL" + " result=" + category);
    }

    /**
     * Set.add returns false for a key already present, so each key passes exactly once. The method
     * is synchronized because HashSet is not thread-safe.
     */
    private static synchronized boolean markLogged(String key) {
        return loggedCallers.add(key);
    }

    private static boolean isFinishMethod(String methodName) {
        return "finishActivity".equals(methodName) || "finishActivityAffinity".equals(methodName) || "onBackPressed".equals(methodName);
    }

    static boolean isCallerQuery(String methodName) {
        return "getCallingActivity".equals(methodName) || "getCallingPackage".equals(methodName);
    }

    /**
     * Accepts a ComponentName or a String; any other type, null or an empty name gives NONE. The
     * host package is compared first, then three fixed names map to GMS, one further name maps to
     * NTE, and anything else maps to OTHER. For example, a ComponentName in the host package gives
     * HOST.
     */
    static String classifyPackage(Object value) {
        String packageName = null;
        if (value instanceof ComponentName) {
            packageName = ((ComponentName) value).getPackageName();
        } else if (value instanceof String) {
            packageName = (String) value;
        }
        if (TextUtils.isEmpty(packageName)) {
            return "NONE";
        }
        if (packageName.equals(SpaceRuntime.get().getHostPackageName())) {
            return "HOST";
        }
        if (!"com.google.android.gms".equals(packageName)) {
            if (!"com.google.android.gsf".equals(packageName)) {
                if (!"com.android.vending".equals(packageName)) {
                    return "com.hottagames.nte".equals(packageName) ? "NTE" : "OTHER";
                }
            }
        }
        return "GMS";
    }

    /**
     * The proxy implements only the controller interface, defined in that interface's loader. The
     * handler keeps the original controller as its target.
     */
    private static Object createProxy(Object controller, Class<?> controllerClass) {
        return Proxy.newProxyInstance(controllerClass.getClassLoader(), new Class[]{controllerClass}, new ControllerHandler(controller));
    }

    // Value returned for calls made with a fake activity token.
    private static Object defaultReturnValue(Class<?> returnType, String methodName) {
        if (returnType == Void.TYPE) {
            return null;
        }
        // The chain falls through by type. Booleans give true only for isTopOfTask. Ints give -1
        // for getTaskForActivity and getRequestedOrientation, this process's uid for
        // getLaunchedFromUid, and 0 otherwise. Other numeric and char types, primitive or boxed,
        // give zero. Reference types give null, except getLaunchedFromPackage, which gets the host
        // package name.
        if (returnType != Boolean.TYPE) {
            if (returnType != Boolean.class) {
                if (returnType != Integer.TYPE) {
                    if (returnType != Integer.class) {
                        if (returnType != Long.TYPE) {
                            if (returnType != Long.class) {
                                if (returnType != Float.TYPE) {
                                    if (returnType != Float.class) {
                                        if (returnType != Double.TYPE) {
                                            if (returnType != Double.class) {
                                                if (returnType != Short.TYPE) {
                                                    if (returnType != Short.class) {
                                                        if (returnType != Byte.TYPE) {
                                                            if (returnType != Byte.class) {
                                                                if (returnType != Character.TYPE) {
                                                                    if (returnType != Character.class) {
                                                                        return "getLaunchedFromPackage".equals(methodName) ? SpaceRuntime.get().getHostPackageName() : null;
                                                                    }
                                                                }
                                                                return '\0';
                                                            }
                                                        }
                                                        return (byte) 0;
                                                    }
                                                }
                                                return (short) 0;
                                            }
                                        }
                                        return Double.valueOf(0.0d);
                                    }
                                }
                                return Float.valueOf(0.0f);
                            }
                        }
                        return 0L;
                    }
                }
                return "getTaskForActivity".equals(methodName) ? -1 : "getRequestedOrientation".equals(methodName) ? -1 : "getLaunchedFromUid".equals(methodName) ? Integer.valueOf(Process.myUid()) : 0;
            }
        }
        return "isTopOfTask".equals(methodName) ? true : false;
    }

    /**
     * Adds hidden-API exemptions for the listed class-name prefixes so the reflective reads of
     * ActivityClient fields can succeed. A failure is ignored, and install then proceeds and may
     * fail in the reflection that follows.
     */
    private static void bypassHiddenApi() {
        try {
            org.lsposed.hiddenapibypass.HiddenApiBypass.addHiddenApiExemptions("Landroid/", "Lcom/android/", "Ljava/lang/", "Ldalvik/system/", "Llibcore/io/");
        } catch (Throwable th) {
        }
    }

    /**
     * Walks up the superclass chain and returns the nearest declaration, so a subclass field
     * shadows a superclass one. The field is made accessible before it is returned; after Object
     * the method throws NoSuchFieldException carrying the name.
     */
    private static Field findField(Class<?> type, String fieldName) throws NoSuchFieldException {
        Class<?> current = type;
        while (true) {
            if (current == null) {
                throw new NoSuchFieldException(fieldName);
            }
            try {
                Field declaredField = current.getDeclaredField(fieldName);
                declaredField.setAccessible(true);
                return declaredField;
            } catch (NoSuchFieldException unused) {
                current = current.getSuperclass();
            }
        }
    }

    private static Field findFieldOrNull(Class<?> type, String fieldName) {
        try {
            return findField(type, fieldName);
        } catch (NoSuchFieldException unused) {
            return null;
        }
    }

    /**
     * Matches only no-argument methods, searched up the superclass chain in the same way as
     * findField.
     */
    private static Method findMethod(Class<?> type, String methodName) throws NoSuchMethodException {
        Class<?> current = type;
        while (true) {
            if (current == null) {
                throw new NoSuchMethodException(methodName);
            }
            try {
                Method declaredMethod = current.getDeclaredMethod(methodName, new Class[0]);
                declaredMethod.setAccessible(true);
                return declaredMethod;
            } catch (NoSuchMethodException unused) {
                current = current.getSuperclass();
            }
        }
    }

    /**
     * Returns the first IBinder argument that FakeActivityRuntime recognises; other binders are
     * skipped, and null arguments give null.
     */
    private static IBinder findBinderToken(Object[] args) {
        if (args != null) {
            for (Object arg : args) {
                if (arg instanceof IBinder) {
                    IBinder binder = (IBinder) arg;
                    if (FakeActivityRuntime.getInstance().isKnownToken(binder)) {
                        return binder;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Each IBinder argument triggers an ActivityManagerClient lookup, and the first one with a
     * record wins. Non-binder arguments are ignored.
     */
    private static com.multi.appspace.runtime.client.ipc.ActivityRecord findClientRecord(Object[] args) {
        com.multi.appspace.runtime.client.ipc.ActivityRecord activityRecord;
        if (args == null) {
            return null;
        }
        for (Object arg : args) {
            if (arg instanceof IBinder) {
                IBinder binder = (IBinder) arg;
                activityRecord = ActivityManagerClient.getInstance().getActivityRecord(binder);
                if (activityRecord != null){
                    return activityRecord;
                }
            }
        }
        return null;
    }

    // Finish calls always report success to the caller.
    private static Object defaultValueFor(Class<?> returnType) {
        boolean isBoolean;
        isBoolean = returnType == Boolean.TYPE;
        // Booleans, primitive or boxed, give true. Every other type goes through
        // defaultReturnValue with a null name, so ints give 0 and reference types give null.
        return isBoolean || returnType == Boolean.class ? true : defaultReturnValue(returnType, null);
    }

    /**
     * componentName must be non-null; invoke checks the recorded caller before calling here.
     * getCallingPackage, the only other caller query, receives just the package string.
     */
    private static Object callerValue(String methodName, ComponentName componentName) {
        return "getCallingActivity".equals(methodName) ? componentName : componentName.getPackageName();
    }

    /**
     * A static value counts as a singleton wrapper only when its class chain has both an mInstance
     * field and a no-arg get method; any failure gives false.
     */
    private static boolean hasInstanceField(Object singleton) {
        try {
            findField(singleton.getClass(), "mInstance");
            findMethod(singleton.getClass(), "get");
            return true;
        } catch (Throwable th) {
            return false;
        }
    }

    static synchronized void install() {
        // When installed is true but the field no longer holds our proxy, the check fails and
        // install runs again, wrapping whatever controller is now there.
        if (!isAlreadyHooked()) {
            try {
                bypassHiddenApi();
                Class activityClientClass = Class.forName(ACTIVITY_CLIENT_CLASS);
                Class controllerClass = Class.forName(CONTROLLER_CLASS);
                // The singleton path is tried before direct fields. The outcome shows only in the
                // logs, since every exception is caught here.
                if (installSingleton(activityClientClass, controllerClass)) {
                    installed = true;
                    logFakeAms("installed via ActivityClient singleton");
                    logCaller("controller=READY source=SINGLETON");
                } else if (installDirect(activityClientClass, controllerClass)) {
                    installed = true;
                    logFakeAms("installed via ActivityClient direct field");
                    logCaller("controller=READY source=DIRECT");
                } else {
                    logFakeAms("install skipped: controller field not found");
                    logCaller("controller=MISSING");
                }
            } catch (Throwable th) {
                Log.i(TAG, "install failed " + th.getClass().getSimpleName() + ":" + th.getMessage(), th);
                logCaller("controller=FAILED error=" + th.getClass().getSimpleName());
            }
        }
    }

    // Tries static controller fields first, then instance fields of ActivityClient.getInstance().
    private static boolean installDirect(Class<?> activityClientClass, Class<?> controllerClass) throws Exception {
        Object instance = null;
        // If getInstance is missing or throws, instance stays null and only static fields are
        // tried.
        try {
            Method declaredMethod = activityClientClass.getDeclaredMethod("getInstance", new Class[0]);
            declaredMethod.setAccessible(true);
            instance = declaredMethod.invoke(null, new Object[0]);
        } catch (Throwable th) {
        }
        if (replaceControllerField(activityClientClass, null, controllerClass)) {
            return true;
        }
        if (instance != null) {
            return replaceControllerField(instance.getClass(), instance, controllerClass);
        }
        return false;
    }

    // A null owner means static fields, otherwise instance fields of the owner.
    private static boolean replaceControllerField(Class<?> ownerClass, Object owner, Class<?> controllerClass) throws Exception {
        for (Field field : ownerClass.getDeclaredFields()) {
            // The boolean comparison selects static fields when owner is null and instance fields
            // otherwise.
            if ((owner == null) == Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                Object controller = field.get(owner);
                // The first field whose value is a controller wins; null values fail isInstance
                // and are skipped.
                if (controllerClass.isInstance(controller)) {
                    // An existing proxy is reused rather than wrapped a second time, so calls
                    // never pass through two handlers.
                    if (isHookProxy(controller)) {
                        proxyController = controller;
                        installed = true;
                        return true;
                    }
                    Object proxy = createProxy(controller, controllerClass);
                    field.set(owner, proxy);
                    originalController = controller;
                    proxyController = proxy;
                    return true;
                }
            }
        }
        return false;
    }

    // Replaces the controller held by a singleton-like static field (mInstance / mKnownInstance).
    private static boolean installSingleton(Class<?> activityClientClass, Class<?> controllerClass) throws Exception {
        for (Field field : activityClientClass.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                Object singleton = field.get(null);
                if (singleton != null) {
                    if (hasInstanceField(singleton)) {
                        Field knownInstanceField = findFieldOrNull(singleton.getClass(), "mKnownInstance");
                        Object controller = null;
                        if (knownInstanceField != null) {
                            controller = knownInstanceField.get(singleton);
                        }
                        // Falls back to the wrapper's get() when mKnownInstance is absent or does
                        // not hold a controller.
                        if (!controllerClass.isInstance(controller)) {
                            controller = readSingleton(singleton);
                        }
                        if (controllerClass.isInstance(controller)) {
                            // mInstance and mKnownInstance both receive the same object, so either
                            // read path yields the proxy.
                            Field instanceField = findField(singleton.getClass(), "mInstance");
                            if (isHookProxy(controller)) {
                                // When the controller is already our proxy, it is written back to
                                // both fields to bring them into line.
                                instanceField.set(singleton, controller);
                                if (knownInstanceField != null) {
                                    knownInstanceField.set(singleton, controller);
                                }
                                proxyController = controller;
                                installed = true;
                                return true;
                            }
                            Object proxy = createProxy(controller, controllerClass);
                            instanceField.set(singleton, proxy);
                            if (knownInstanceField != null) {
                                knownInstanceField.set(singleton, proxy);
                            }
                            originalController = controller;
                            proxyController = proxy;
                            return true;
                        }
                        continue;
                    } else {
                        continue;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Exceptions from finding or invoking get propagate to installSingleton and on to install's
     * catch.
     */
    private static Object readSingleton(Object singleton) throws Exception {
        Method getMethod = findMethod(singleton.getClass(), "get");
        return getMethod.invoke(singleton, new Object[0]);
    }

    /**
     * One handler per proxy; target is the original controller, and every forwarded call goes to
     * it.
     */
    private static final class ControllerHandler implements InvocationHandler {
        private final Object target;

        ControllerHandler(Object target) {
            this.target = target;
        }

        /**
         * toString names the target and hashCode uses the proxy's identity. equals compares the
         * proxy with the first argument by identity, so it is false when there are no arguments.
         * Any other Object method returns null.
         */
        private Object handleObjectMethod(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            if ("toString".equals(name)) {
                return "FakeActivityClientControllerHook{" + this.target + "}";
            }
            if ("hashCode".equals(name)) {
                return Integer.valueOf(System.identityHashCode(proxy));
            }
            return "equals".equals(name) ? Boolean.valueOf(proxy == ((args == null || args.length <= 0) ? null : args[0])) : null;
        }

        @Override // java.lang.reflect.InvocationHandler
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Calls are checked in order: Object methods first, then known fake tokens, then
            // caller queries that have a recorded caller, and finally pass-through to the target.
            String name = method.getName();
            if (ActivityClientHook.isObjectMethod(method)) {
                return handleObjectMethod(proxy, method, args);
            }
            IBinder token = ActivityClientHook.findBinderToken(args);
            if (token != null) {
                if (ActivityClientHook.isFinishMethod(name)) {
                    // The runtime and the caller get different values. For a boolean
                    // finishActivity, the runtime receives false because the name is not
                    // isTopOfTask, while the caller receives true from defaultValueFor.
                    FakeActivityRuntime.getInstance().onFinishActivity(token, "IActivityClientController." + name, ActivityClientHook.defaultReturnValue(method.getReturnType(), name));
                    Object result = ActivityClientHook.defaultValueFor(method.getReturnType());
                    ActivityClientHook.logFakeAms("finish intercepted method=" + name + " token=" + token + " result=" + result);
                    return result;
                }
                // Non-finish calls on a fake token never reach the original controller; they
                // receive the typed default instead.
                Object result = ActivityClientHook.defaultReturnValue(method.getReturnType(), name);
                ActivityClientHook.logFakeAms("fake token intercepted method=" + name + " token=" + token + " result=" + result);
                return result;
            }
            com.multi.appspace.runtime.client.ipc.ActivityRecord clientRecord = ActivityClientHook.findClientRecord(args);
            // The answer is overridden only when a record exists, it has a caller and the method
            // is a caller query; otherwise the call is forwarded.
            if (clientRecord == null || clientRecord.caller == null || !ActivityClientHook.isCallerQuery(name)) {
                try {
                    return method.invoke(this.target, args);
                } catch (InvocationTargetException e) {
                    // Unwraps the reflection wrapper so the caller sees the exception thrown by
                    // the controller itself.
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
            } else {
                Object value = ActivityClientHook.callerValue(name, clientRecord.caller);
                ActivityClientHook.logCallerResult(name, value);
                return value;
            }
        }
    }
}
