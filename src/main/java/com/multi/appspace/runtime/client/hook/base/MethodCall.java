package com.multi.appspace.runtime.client.hook.base;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MethodCall {

    public final Object[] args;
    public final Method method;

    public final Object receiver;

    /**
     * Args are stored as given, without copying.
     */
    public MethodCall(Method method, Object receiver, Object[] args) {
        this.method = method;
        this.receiver = receiver;
        this.args = args;
    }

    /**
     * IllegalAccessException is rethrown unchecked. InvocationTargetException reaches the caller.
     * The unchecked cast fails at the caller's assignment.
     */
    public <T> T invoke() throws InvocationTargetException {
        try {
            return (T) method.invoke(receiver, args);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null on failure, which cannot be told apart from a method that returned null.
     */
    public <T> T invokeQuietly() {
        try {
            return (T) method.invoke(receiver, args);
        } catch (IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
            return null;
        }
    }

}
