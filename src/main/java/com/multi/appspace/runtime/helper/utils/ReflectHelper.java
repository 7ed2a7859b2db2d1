package com.multi.appspace.runtime.helper.utils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reflective access to the fields and no-argument methods of one object. Members are looked up
 * in the object's class and then its superclasses, whatever their visibility. Failures are thrown
 * as {@link ReflectException}.
 */
public class ReflectHelper {

    private final Object object;

    private ReflectHelper(Object object) {
        this.object = object;
    }

    public static ReflectHelper on(Object object) {
        return new ReflectHelper(object);
    }

    public static ReflectHelper of(Object object) {
        return new ReflectHelper(object);
    }

    /**
     * Returns the wrapped object.
     */
    public Object get() {
        return object;
    }

    /**
     * Returns the value of the named field.
     */
    public Object get(String name) {
        try {
            return findField(name).get(object);
        } catch (IllegalAccessException e) {
            throw new ReflectException(e);
        }
    }

    public Object getField(String name) {
        return get(name);
    }

    public void setField(String name, Object value) {
        try {
            findField(name).set(object, value);
        } catch (IllegalAccessException e) {
            throw new ReflectException(e);
        }
    }

    /**
     * Invokes the named no-argument method and wraps its result.
     */
    public ReflectHelper call(String name) {
        try {
            return on(findMethod(name).invoke(object));
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new ReflectException(e);
        }
    }

    private Field findField(String name) {
        Class<?> type = object.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            }
        }
        throw new ReflectException(new NoSuchFieldException(name + " in " + object.getClass().getName()));
    }

    private Method findMethod(String name) {
        Class<?> type = object.getClass();
        while (type != null) {
            try {
                Method method = type.getDeclaredMethod(name);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
                type = type.getSuperclass();
            }
        }
        throw new ReflectException(new NoSuchMethodException(name + "() in " + object.getClass().getName()));
    }
}
