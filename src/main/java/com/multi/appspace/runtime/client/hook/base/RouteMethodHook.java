package com.multi.appspace.runtime.client.hook.base;

import java.lang.reflect.Method;

/**
 * A call that a service of the space answers for the guest: the route gets the call's arguments
 * and gives its result; the system service is not called.
 */
public class RouteMethodHook extends NamedMethodHook {

    /** Answers a call from its arguments. */
    public interface Route {
        Object answer(Object[] args) throws Throwable;
    }

    private final Route route;

    public RouteMethodHook(String methodName, Route route) {
        super(methodName);
        this.route = route;
    }

    @Override
    public Object call(Object who, Method method, Object... args) throws Throwable {
        return route.answer(args);
    }
}
