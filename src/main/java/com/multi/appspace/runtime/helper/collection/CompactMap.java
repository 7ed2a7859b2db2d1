package com.multi.appspace.runtime.helper.collection;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

/**
 * Memory-compact {@link Map} for few entries, backed by android.util.ArrayMap.
 */
public class CompactMap<K, V> extends AbstractMap<K, V> {

    private final android.util.ArrayMap<K, V> map;

    public CompactMap(int capacity) {
        map = new android.util.ArrayMap<>(capacity);
    }

    @Override
    public V get(Object key) {
        return map.get(key);
    }

    @Override
    public V put(K key, V value) {
        return map.put(key, value);
    }

    @Override
    public V remove(Object key) {
        return map.remove(key);
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return map.entrySet();
    }
}
