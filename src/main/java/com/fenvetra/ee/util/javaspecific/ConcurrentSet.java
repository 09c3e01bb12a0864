package com.fenvetra.ee.util.javaspecific;

import java.util.AbstractSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A concurrent set whose iterators work on a snapshot.
 */
public class ConcurrentSet<E> extends AbstractSet<E> {
    private final ConcurrentMap<E, Boolean> map = new ConcurrentHashMap<E, Boolean>();

    public SafeIterator<E> iterator() {
        return new SafeIterator<E>(this);
    }

    public int size() {
        return map.size();
    }

    public boolean contains(Object o) {
        return o != null && map.containsKey(o);
    }

    public boolean add(E e) {
        return map.putIfAbsent(e, Boolean.TRUE) == null;
    }

    public boolean remove(Object o) {
        return o != null && map.remove(o) != null;
    }

    public void clear() {
        map.clear();
    }

    public Object[] toArray() {
        return map.keySet().toArray();
    }

    public <T> T[] toArray(T[] a) {
        return map.keySet().toArray(a);
    }
}
