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
 * Swaps the IActivityClientController held by android.app.ActivityClient for a dynamic proxy.
 * Calls carrying a fake activity token are answered locally, and caller queries for client
 * activities return the recorded component. The static state is written only from the synchronized
 * install path.
 */
final class ActivityClientHook {
    private static final String TAG = "V3FakeActivityClient";
    private static final String CALLER_TAG = "VAActivityCaller";
    private static final String PROP_FAKE_AMS_LOG = "debug.hyper.fake_ams_log";
    private static final String PROP_CALLER_LOG = "debug.hyper.va_caller_log";
    private static final String ACTIVITY_CLIENT_CLASS = "android.app.ActivityClient";
    private static final String CONTROLLER_CLASS = "android.app.IActivityClientController";
    /**
     * Keys look like "method:category". Only the two caller-query methods reach logCallerResult,
     * and there are five categories, so the set holds at most 10 entries.
     */
    private static final Set<String> loggedCallers = new HashSet();
    private static boolean installed;
    private static Object originalController;
    private static Object proxyController;

    private ActivityClientHook() {
    }

    /**
     * The property is read on every call, so toggling it takes effect without a restart. "1",
     * "true", "y", "yes" and "on" enable it (all but "1" ignore case); the "0" default and an
     * empty value disable it.
     */
    private static boolean isPropertyEnabled(String str) {
        String value = SystemPropertyReader.get(str, "0");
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
        // The installed flag alone is not trusted, because the framework can replace the
        // controller. Any reflection failure reports false, so install wraps again.
        try {
            Class activityClientClass = Class.forName(ACTIVITY_CLIENT_CLASS);
            Class controllerClass = Class.forName(CONTROLLER_CLASS);
            // Every static field is scanned, since the holder's field name is not assumed. The
            // first holder with both mInstance and get() decides the answer.
            for (Field declaredField : (Field[]) activityClientClass.getDeclaredFields()) {
                if (Modifier.isStatic(declaredField.getModifiers())) {
                    declaredField.setAccessible(true);
                    Object singleton = declaredField.get((Object) null);
                    if (singleton != null && hasInstanceField(singleton)) {
                        // mKnownInstance is checked before mInstance, the same order
                        // installSingleton uses.
                        Field knownInstanceField = findFieldOrNull(singleton.getClass(), "mKnownInstance");
                        Object controller = null;
                        if (knownInstanceField != null) {
                            controller = knownInstanceField.get(singleton);
                        }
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
     * Only proxies whose handler is ControllerHandler count. A proxy from any other handler is
     * treated as the real controller and gets wrapped.
     */
    private static boolean isHookProxy(Object obj) {
        if (obj != null) {
            if (!Proxy.isProxyClass(obj.getClass())) {
                return false;
            }
            try {
                return Proxy.getInvocationHandler(obj) instanceof ControllerHandler;
            } catch (Throwable ex) {
                return false;
            }
        }
        return false;
    }

    private static void logFakeAms(String str) {
        if (isFakeAmsLogEnabled()) {
            Log.i(TAG, str);
        }
    }

    private static void logCaller(String str) {
        if (isPropertyEnabled(PROP_CALLER_LOG)) {
            Log.i(CALLER_TAG, str);
        }
    }

    // Logs every caller result when enabled, otherwise only the first one per method and category.
    private static void logCallerResult(String str, Object obj) {
        String tag;
        String category = classifyPackage(obj);
        // With the property off, markLogged lets only the first result per method and category
        // through.
        if (isPropertyEnabled(PROP_CALLER_LOG) || markLogged(str + ":" + category)) {
            tag = "VAActivityCaller";
        } else {
            return;
        }
        Log.i(tag, "method=" + str + " token=" + "NORMAL" + " result=" + category);
    }

    private static synchronized boolean markLogged(String str) {
        boolean add;

        add = loggedCallers.add(str);
        return add;
    }

    private static boolean isFinishMethod(String str) {
        return "finishActivity".equals(str) || "finishActivityAffinity".equals(str) || "onBackPressed".equals(str);
    }

    static boolean isCallerQuery(String str) {
        return "getCallingActivity".equals(str) || "getCallingPackage".equals(str);
    }

    /**
     * A ComponentName is classified by its package. A null, empty or non-String, non-ComponentName
     * value gives "NONE", and the host package gives "HOST". The three listed service packages
     * give "GMS".
     */
    static String classifyPackage(Object obj) {
        String str = null;
        if (obj instanceof ComponentName) {
            str = ((ComponentName) obj).getPackageName();
        } else if (obj instanceof String) {
            str = (String) obj;
        }
        if (TextUtils.isEmpty(str)) {
            return "NONE";
        }
        if (str.equals(SpaceRuntime.get().getHostPackageName())) {
            return "HOST";
        }
        if (!"com.google.android.gms".equals(str)) {
            if (!"com.google.android.gsf".equals(str)) {
                if (!"com.android.vending".equals(str)) {
                    return "com.hottagames.nte".equals(str) ? "NTE" : "OTHER";
                }
            }
        }
        return "GMS";
    }

    /**
     * The proxy lives in the controller interface's class loader and implements only that
     * interface, so it can be stored in the framework field of that type.
     */
    private static Object createProxy(Object obj, Class<?> cls) {
        return Proxy.newProxyInstance(cls.getClassLoader(), new Class[]{cls}, new ControllerHandler(obj));
    }

    // Value returned for calls made with a fake activity token.
    private static Object defaultReturnValue(Class<?> cls, String str) {
        // Worked results: void gives null, boolean false, long 0L, double 0.0 and char '\0'.
        if (cls == Void.TYPE) {
            return null;
        }
        if (cls != Boolean.TYPE) {
            if (cls != Boolean.class) {
                if (cls != Integer.TYPE) {
                    if (cls != Integer.class) {
                        if (cls != Long.TYPE) {
                            if (cls != Long.class) {
                                if (cls != Float.TYPE) {
                                    if (cls != Float.class) {
                                        if (cls != Double.TYPE) {
                                            if (cls != Double.class) {
                                                if (cls != Short.TYPE) {
                                                    if (cls != Short.class) {
                                                        if (cls != Byte.TYPE) {
                                                            if (cls != Byte.class) {
                                                                if (cls != Character.TYPE) {
                                                                    if (cls != Character.class) {
                                                                        // For object return types, getLaunchedFromPackage
                                                                        // reports the host package and everything else gets
                                                                        // null.
                                                                        return "getLaunchedFromPackage".equals(str) ? SpaceRuntime.get().getHostPackageName() : null;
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
                // getTaskForActivity and getRequestedOrientation give -1, getLaunchedFromUid gives
                // this process's uid, and other ints give 0.
                return "getTaskForActivity".equals(str) ? -1 : "getRequestedOrientation".equals(str) ? -1 : "getLaunchedFromUid".equals(str) ? Integer.valueOf(Process.myUid()) : 0;
            }
        }
        // Only isTopOfTask answers true; every other boolean query answers false.
        return "isTopOfTask".equals(str) ? true : false;
    }

    /**
     * Failures are swallowed. Later reflection may then throw, and install catches that.
     */
    private static void bypassHiddenApi() {
        try {
            org.lsposed.hiddenapibypass.HiddenApiBypass.addHiddenApiExemptions("Landroid/", "Lcom/android/", "Ljava/lang/", "Ldalvik/system/", "Llibcore/io/");
        } catch (Throwable th) {
        }
    }

    /**
     * Walks up the superclasses and makes the first match accessible. Throws once the walk passes
     * Object.
     */
    private static Field findField(Class<?> cls, String str) throws NoSuchFieldException {
        Class<?> current = cls;
        while (true) {
            if (current == null) {
                throw new NoSuchFieldException(str);
            }
            try {
                Field declaredField = current.getDeclaredField(str);
                declaredField.setAccessible(true);
                return declaredField;
            } catch (NoSuchFieldException unused) {
                current = current.getSuperclass();
            }
        }
    }

    private static Field findFieldOrNull(Class<?> cls, String str) {
        try {
            return findField(cls, str);
        } catch (NoSuchFieldException unused) {
            return null;
        }
    }

    /**
     * Only methods taking no arguments are found.
     */
    private static Method findMethod(Class<?> cls, String str) throws NoSuchMethodException {
        Class<?> current = cls;
        while (true) {
            if (current == null) {
                throw new NoSuchMethodException(str);
            }
            try {
                Method declaredMethod = current.getDeclaredMethod(str, new Class[0]);
                declaredMethod.setAccessible(true);
                return declaredMethod;
            } catch (NoSuchMethodException unused) {
                current = current.getSuperclass();
            }
        }
    }

    /**
     * Returns the first IBinder argument that FakeActivityRuntime knows; other binders are
     * ignored. A null argument array gives null.
     */
    private static IBinder findBinderToken(Object[] objArr) {
        if (objArr != null) {
            for (Object obj : objArr) {
                if (obj instanceof IBinder) {
                    IBinder iBinder = (IBinder) obj;
                    if (FakeActivityRuntime.getInstance().isKnownToken(iBinder)) {
                        return iBinder;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Does one ActivityManagerClient lookup per IBinder argument and returns the first record
     * found.
     */
    private static com.multi.appspace.runtime.client.ipc.ActivityRecord findClientRecord(Object[] objArr) {
        com.multi.appspace.runtime.client.ipc.ActivityRecord activityRecord;
        if (objArr == null) {
            return null;
        }
        for (Object obj : objArr) {
            if (obj instanceof IBinder) {
                IBinder iBinder = (IBinder) obj;
                activityRecord = ActivityManagerClient.getInstance().getActivityRecord(iBinder);
                if (activityRecord != null){
                    return activityRecord;
                }
            }
        }
        return null;
    }

    // Finish calls always report success to the caller.
    private static Object defaultValueFor(Class<?> cls) {
        // The name is null, so for int this yields 0, not the per-method -1 values. A boolean
        // gives true here but false from defaultReturnValue.
        boolean isBoolean;
        isBoolean = cls == Boolean.TYPE;
        return isBoolean || cls == Boolean.class ? true : defaultReturnValue(cls, (String) null);
    }

    private static Object callerValue(String str, ComponentName componentName) {
        // getCallingActivity gets the ComponentName; getCallingPackage gets only its package
        // string.
        return "getCallingActivity".equals(str) ? componentName : componentName.getPackageName();
    }

    /**
     * Both a field named mInstance and a no-argument get() are required before a static value is
     * treated as a holder.
     */
    private static boolean hasInstanceField(Object obj) {
        try {
            findField(obj.getClass(), "mInstance");
            findMethod(obj.getClass(), "get");
            return true;
        } catch (Throwable th) {
            return false;
        }
    }

    static synchronized void install() {
        // Does nothing while our proxy is still in place. The singleton path is tried before the
        // direct-field path. If both find nothing or anything throws, installed stays false and a
        // later call retries.
        if (!isAlreadyHooked()) {
            try {
                bypassHiddenApi();
                Class activityClientClass = Class.forName(ACTIVITY_CLIENT_CLASS);
                Class controllerClass = Class.forName(CONTROLLER_CLASS);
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
    private static boolean installDirect(Class<?> cls, Class<?> controllerClass) throws Exception {
        // A getInstance failure is ignored, so static fields are still tried.
        Object instance = null;
        try {
            Method declaredMethod = cls.getDeclaredMethod("getInstance", new Class[0]);
            declaredMethod.setAccessible(true);
            instance = declaredMethod.invoke((Object) null, new Object[0]);
        } catch (Throwable th) {
        }
        // Static controller fields are tried before instance fields.
        if (replaceControllerField((Class) cls, null, controllerClass)) {
            return true;
        }
        if (instance != null) {
            return replaceControllerField(instance.getClass(), instance, controllerClass);
        }
        return false;
    }

    // A null owner means static fields, otherwise instance fields of the owner.
    private static boolean replaceControllerField(Class<?> cls, Object owner, Class<?> controllerClass) throws Exception {
        for (Field field : cls.getDeclaredFields()) {
            // Matches static fields when owner is null and instance fields otherwise. Only the
            // first field holding a controller is replaced.
            if ((owner == null) == Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                Object controller = field.get(owner);
                if (controllerClass.isInstance(controller)) {
                    // An existing proxy of ours is adopted rather than wrapped again, which avoids
                    // a proxy-of-proxy chain. originalController keeps its earlier value.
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
    private static boolean installSingleton(Class<?> cls, Class<?> controllerClass) throws Exception {
        for (Field field : cls.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                Object singleton = field.get((Object) null);
                if (singleton != null) {
                    if (hasInstanceField(singleton)) {
                        Field knownInstanceField = findFieldOrNull(singleton.getClass(), "mKnownInstance");
                        Object controller = null;
                        if (knownInstanceField != null) {
                            controller = knownInstanceField.get(singleton);
                        }
                        // mKnownInstance is preferred. Otherwise get() is called, which may create
                        // the controller.
                        if (!controllerClass.isInstance(controller)) {
                            controller = readSingleton(singleton);
                        }
                        if (controllerClass.isInstance(controller)) {
                            Field instanceField = findField(singleton.getClass(), "mInstance");
                            if (isHookProxy(controller)) {
                                // Both fields are rewritten so they agree on the same proxy.
                                instanceField.set(singleton, controller);
                                if (knownInstanceField != null) {
                                    knownInstanceField.set(singleton, controller);
                                }
                                proxyController = controller;
                                installed = true;
                                return true;
                            }
                            Object proxy = createProxy(controller, controllerClass);
                            // Both fields receive the same proxy, so either read path sees it.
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

    private static Object readSingleton(Object obj) throws Exception {
        Method getMethod = findMethod(obj.getClass(), "get");
        return getMethod.invoke(obj, new Object[0]);
    }

    /**
     * Forwards to the wrapped controller except for fake-token calls and caller queries about
     * client activities.
     */
    private static final class ControllerHandler implements InvocationHandler {
        private final Object target;

        ControllerHandler(Object obj) {
            this.target = obj;
        }

        /**
         * Object methods are answered on the proxy itself, not forwarded. equals is identity
         * against the first argument.
         */
        private Object handleObjectMethod(Object obj, Method method, Object[] objArr) {
            String name = method.getName();
            if ("toString".equals(name)) {
                return "FakeActivityClientControllerHook{" + this.target + "}";
            }
            if ("hashCode".equals(name)) {
                return Integer.valueOf(System.identityHashCode(obj));
            }
            return "equals".equals(name) ? Boolean.valueOf(obj == ((objArr == null || objArr.length <= 0) ? null : objArr[0])) : null;
        }

        @Override // java.lang.reflect.InvocationHandler
        public Object invoke(Object obj, Method method, Object[] objArr) throws Throwable {
            String name = method.getName();
            if (ActivityClientHook.isObjectMethod(method)) {
                return handleObjectMethod(obj, method, objArr);
            }
            // The fake-token check runs first, so such calls never reach the real controller.
            IBinder token = ActivityClientHook.findBinderToken(objArr);
            if (token != null) {
                if (ActivityClientHook.isFinishMethod(name)) {
                    // The runtime is given defaultReturnValue (false for boolean), while the
                    // caller receives defaultValueFor (true).
                    FakeActivityRuntime.getInstance().onFinishActivity(token, "IActivityClientController." + name, ActivityClientHook.defaultReturnValue(method.getReturnType(), name));
                    Object result = ActivityClientHook.defaultValueFor(method.getReturnType());
                    ActivityClientHook.logFakeAms("finish intercepted method=" + name + " token=" + token + " result=" + result);
                    return result;
                }
                Object result = ActivityClientHook.defaultReturnValue(method.getReturnType(), name);
                ActivityClientHook.logFakeAms("fake token intercepted method=" + name + " token=" + token + " result=" + result);
                return result;
            }
            com.multi.appspace.runtime.client.ipc.ActivityRecord clientRecord = ActivityClientHook.findClientRecord(objArr);
            // Forward unless there is a client record with a component and the method is a caller
            // query.
            if (clientRecord == null || clientRecord.caller == null || !ActivityClientHook.isCallerQuery(name)) {
                try {
                    return method.invoke(this.target, objArr);
                } catch (InvocationTargetException e) {
                    // The cause is unwrapped so the caller sees the controller's own exception,
                    // not InvocationTargetException.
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
