package com.multi.appspace.runtime.helper.utils;

/**
 * Type search in a hook's argument array.
 */
public final class ArrayHelper {

    private ArrayHelper() {
    }

    /**
     * Index of the first element that is an instance of type, or -1.
     */
    public static int indexOfType(Object[] array, Class<?> type) {
        return ArrayUtils.indexOfFirst(array, type);
    }
}
