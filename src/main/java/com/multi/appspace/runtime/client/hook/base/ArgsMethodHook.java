package com.multi.appspace.runtime.client.hook.base;

import java.lang.reflect.Method;

/**
 * Answers the call with a fixed value without calling the service. The value is converted to the
 * method's return type: a number to a primitive (0 is false for boolean), null to the primitive's
 * zero, and a value that is not of a reference return type to null; a void method returns null.
 */
public class ArgsMethodHook extends NamedMethodHook {

    private final Object value;

    public ArgsMethodHook(String methodName, Object value) {
        super(methodName);
        this.value = value;
    }

    @Override
    public Object call(Object who, Method method, Object... args) {
        Class<?> type = method.getReturnType();
        if (!type.isPrimitive() || type == void.class) {
            return type.isInstance(value) ? value : null;
        }
        Number number = value instanceof Number ? (Number) value : 0;
        if (type == boolean.class) {
            return value instanceof Boolean ? value : number.intValue() != 0;
        }
        if (type == long.class) {
            return number.longValue();
        }
        if (type == short.class) {
            return number.shortValue();
        }
        if (type == byte.class) {
            return number.byteValue();
        }
        if (type == float.class) {
            return number.floatValue();
        }
        if (type == double.class) {
            return number.doubleValue();
        }
        if (type == char.class) {
            return (char) number.intValue();
        }
        return number.intValue();
    }
}
