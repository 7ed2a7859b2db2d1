package mirror;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

/**
 * Binds a mirror class to its target class. Every static handle field of the mirror is set to the
 * target member that has the field's name and the kind its handle type names; a member the target
 * lacks leaves the field null. {@link TargetClass} or {@link MethodParams} on a field gives the
 * parameter types that pick an overload.
 */
public final class Reflector {

    private Reflector() {
    }

    /**
     * Fills the mirror's handle fields from {@code target}; returns {@code target}.
     */
    public static Class<?> load(Class<?> mirror, Class<?> target) {
        for (Field field : mirror.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            Object handle = createHandle(field, target);
            if (handle != null) {
                try {
                    field.setAccessible(true);
                    field.set(null, handle);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return target;
    }

    /**
     * Looks the target class up by its binary name; returns null, binding nothing, if it is absent.
     */
    public static Class<?> load(Class<?> mirror, String className) {
        Class<?> target;
        try {
            target = Class.forName(className, false, Reflector.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            return null;
        }
        return load(mirror, target);
    }

    public static Class<?> loadByName(Class<?> mirror, String className) {
        return load(mirror, className);
    }

    public static Class<?> resolveType(Class<?> mirror, Class<?> target) {
        return load(mirror, target);
    }

    public static Class<?> resolveTypeByName(Class<?> mirror, String className) {
        return load(mirror, className);
    }

    private static Object createHandle(Field field, Class<?> target) {
        Class<?> type = field.getType();
        String name = field.getName();
        Class<?>[] params = parameterTypes(field);
        if (type == ReflectedField.class) {
            Method method = findMethod(target, name, params, true);
            return method == null ? null : new ReflectedField<>(method);
        }
        if (type == RefStaticMethod.class) {
            Method method = findMethod(target, name, params, true);
            return method == null ? null : new RefStaticMethod<>(method);
        }
        if (type == ReflectedMethod.class) {
            Method method = findMethod(target, name, params, false);
            return method == null ? null : new ReflectedMethod<>(method);
        }
        if (type == RefMethod.class) {
            Method method = findMethod(target, name, params, false);
            return method == null ? null : new RefMethod<>(method);
        }
        if (type == ReflectedInstanceField.class) {
            Field member = findField(target, name, false);
            return member == null ? null : new ReflectedInstanceField<>(member);
        }
        if (type == ReflectedStaticField.class) {
            Field member = findField(target, name, false);
            return member == null ? null : new ReflectedStaticField<>(member);
        }
        if (type == ServiceFetcher.class) {
            Field member = findField(target, name, true);
            return member == null ? null : new ServiceFetcher<>(member);
        }
        if (type == RefStaticObject.class) {
            Field member = findField(target, name, true);
            return member == null ? null : new RefStaticObject<>(member);
        }
        if (type == StaticIntRef.class) {
            Field member = findField(target, name, true);
            return member == null ? null : new StaticIntRef(member);
        }
        if (type == RefConstructor.class) {
            try {
                Constructor<?> constructor = target.getDeclaredConstructor(params == null ? new Class<?>[0] : params);
                constructor.setAccessible(true);
                return new RefConstructor<>(constructor);
            } catch (NoSuchMethodException e) {
                return null;
            }
        }
        return null;
    }

    private static Class<?>[] parameterTypes(Field field) {
        TargetClass targetClass = field.getAnnotation(TargetClass.class);
        if (targetClass != null) {
            return targetClass.value();
        }
        MethodParams methodParams = field.getAnnotation(MethodParams.class);
        return methodParams == null ? null : methodParams.value();
    }

    /**
     * First method of that name and staticness on the class or a superclass; with {@code params},
     * only one with exactly those parameter types.
     */
    private static Method findMethod(Class<?> target, String name, Class<?>[] params, boolean isStatic) {
        for (Class<?> c = target; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name)
                        && Modifier.isStatic(method.getModifiers()) == isStatic
                        && (params == null || Arrays.equals(method.getParameterTypes(), params))) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        return null;
    }

    private static Field findField(Class<?> target, String name, boolean isStatic) {
        for (Class<?> c = target; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getName().equals(name) && Modifier.isStatic(field.getModifiers()) == isStatic) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * The exception a handle throws for a failed reflective call: the invoked member's own
     * exception if unchecked, else that exception wrapped in a RuntimeException.
     */
    static RuntimeException unchecked(ReflectiveOperationException e) {
        Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
        if (cause instanceof Error) {
            throw (Error) cause;
        }
        if (cause instanceof RuntimeException) {
            return (RuntimeException) cause;
        }
        return new RuntimeException(cause);
    }
}
