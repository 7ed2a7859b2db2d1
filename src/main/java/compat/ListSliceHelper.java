package compat;

import android.content.pm.ParceledListSlice;

import java.lang.reflect.Method;

/**
 * Tells binder methods that return their list wrapped in a {@link ParceledListSlice} apart from
 * those that return a plain {@link java.util.List}.
 */
public final class ListSliceHelper {

    private ListSliceHelper() {
    }

    public static boolean isReturnSlice(Method method) {
        return ParceledListSlice.class.isAssignableFrom(method.getReturnType());
    }
}
