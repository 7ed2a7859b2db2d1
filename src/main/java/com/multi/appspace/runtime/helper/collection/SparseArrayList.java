package com.multi.appspace.runtime.helper.collection;

import android.util.SparseArray;

/**
 * Int-keyed sparse list backed by android.util.SparseArray, whose remove also hands back the
 * removed value.
 */
public class SparseArrayList<E> {

    private final SparseArray<E> array;

    public SparseArrayList(int capacity) {
        array = new SparseArray<>(capacity);
    }

    public E get(int key) {
        return array.get(key);
    }

    public void put(int key, E value) {
        array.put(key, value);
    }

    /**
     * Returns the value removed, or null.
     */
    public E remove(int key) {
        E value = array.get(key);
        array.remove(key);
        return value;
    }

    public int size() {
        return array.size();
    }
}
