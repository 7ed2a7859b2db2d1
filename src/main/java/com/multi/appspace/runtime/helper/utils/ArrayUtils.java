package com.multi.appspace.runtime.helper.utils;

/**
 * Searches of an argument array by element type. An element matches when it is an instance of
 * the type; null elements never match. Each search returns -1 when nothing matches.
 */
public final class ArrayUtils {

    private ArrayUtils() {
    }

    public static int indexOfFirst(Object[] array, Class<?> type) {
        return indexOf(array, type, 0);
    }

    public static int indexOfLast(Object[] array, Class<?> type) {
        for (int i = array.length - 1; i >= 0; i--) {
            if (type.isInstance(array[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * First match at or after fromIndex.
     */
    public static int indexOf(Object[] array, Class<?> type, int fromIndex) {
        for (int i = fromIndex; i < array.length; i++) {
            if (type.isInstance(array[i])) {
                return i;
            }
        }
        return -1;
    }
}
