package com.multi.appspace.runtime.helper.collection;

/**
 * Small key-value map kept in arrays, backed by android.util.ArrayMap (which is final, so it is
 * wrapped rather than extended).
 */
public class ArrayMap<K, V> {

    private final android.util.ArrayMap<K, V> map = new android.util.ArrayMap<>();

    public V get(Object key) {
        return map.get(key);
    }

    /**
     * Returns the value the key held before, or null.
     */
    public V put(K key, V value) {
        return map.put(key, value);
    }

    /**
     * Returns the value removed, or null.
     */
    public V remove(Object key) {
        return map.remove(key);
    }
}
