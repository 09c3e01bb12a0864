package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.collections.FixedSizeLimit;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;

import java.util.AbstractMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A synchronized cache over a size-limited store that drops its least recently used entries.
 */
public class BoundedMapCache<K, V> extends AbstractMap<K, V> {
    private final FixedSizeLimit<K, V> store;
    private final ErrorSource source;

    public BoundedMapCache(FixedSizeLimit<K, V> store, int initialCapacity, String category, String name) {
        this(store, initialCapacity, BoundsPolicy.WARN_IF_BOUND_EXCEEDED, category, name);
    }

    public BoundedMapCache(FixedSizeLimit<K, V> store, int initialCapacity, BoundsPolicy policy, String category,
                           String name) {
        this.store = store;
        this.source = new ErrorSource(category, name, policy, null);
    }

    public V get(Object key) {
        synchronized (store) {
            return store.get(key);
        }
    }

    public V put(K key, V value) {
        synchronized (store) {
            return store.put(key, value);
        }
    }

    public V remove(Object key) {
        synchronized (store) {
            return store.remove(key);
        }
    }

    public boolean containsKey(Object key) {
        synchronized (store) {
            return store.containsKey(key);
        }
    }

    public int size() {
        synchronized (store) {
            return store.size();
        }
    }

    public void clear() {
        synchronized (store) {
            store.clear();
        }
    }

    public Set<Map.Entry<K, V>> entrySet() {
        synchronized (store) {
            return new HashSet<Map.Entry<K, V>>(new java.util.HashMap<K, V>(store).entrySet());
        }
    }

    public String toString() {
        return source + "[" + size() + "/" + store.getMaxSize() + "]";
    }
}
