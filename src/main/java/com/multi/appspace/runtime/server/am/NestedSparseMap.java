/*
 * Stores values under a string key and an int id, keeping one SparseArrayList of ids per key
 * inside an ArrayMap. put creates the inner list on demand. remove drops a key once its list is
 * empty, so get returns null for a key that has no list.
 */
package com.multi.appspace.runtime.server.am;

import com.multi.appspace.runtime.helper.collection.ArrayMap;
import com.multi.appspace.runtime.helper.collection.SparseArrayList;

/**
 * NestedSparseMap是嵌套稀疏映射表，按字符串键和整数ID两级索引存储数据，
 * 底层使用SparseArrayList存储。
 *
 * @param <E> 存储的数据类型
 */
class NestedSparseMap<E> {
    // key -> [ id -> value ]
    private final ArrayMap<String, SparseArrayList<E>> map = new ArrayMap<>();

    public E get(String key, int id) {
        SparseArrayList<E> list = map.get(key);
        if (list == null) {
            return null;
        }
        return list.get(id);
    }

    public ArrayMap<String, SparseArrayList<E>> getMap() {
        return map;
    }

    /**
     * Returns the value just stored, not any value it replaced.
     */
    public E put(String key, int id, E value) {
        SparseArrayList<E> list = map.get(key);
        if (list == null) {
            list = new SparseArrayList<>(2);
            map.put(key, list);
        }
        list.put(id, value);
        return value;
    }

    public E remove(String key, int id) {
        SparseArrayList<E> list = map.get(key);
        if (list == null) {
            return null;
        }
        E value = list.remove(id);
        if (list.size() == 0) {
            map.remove(key);
        }
        return value;
    }
}
