package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.collections.bounded.Bounded;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.javaspecific.ConcurrentMapWrapper;

import java.util.Map;

public class ConcurrentStringMap<K, V> extends ConcurrentMapWrapper<K, V> implements Bounded {
    private volatile int bound;
    private final ErrorSource source;
    private final Object context;

    public ConcurrentStringMap(int bound, BoundsPolicy policy) {
        this(bound, policy, null, null, null, null);
    }

    public ConcurrentStringMap(int initialCapacity, int bound) {
        super(initialCapacity);
        this.bound = bound;
        this.source = ErrorSource.DEFAULT_SOURCE;
        this.context = null;
    }

    public ConcurrentStringMap(int initialCapacity, int bound, String category, String name) {
        this(initialCapacity, bound, category, name, null);
    }

    public ConcurrentStringMap(int initialCapacity, int bound, String category, String name, Object context) {
        super(initialCapacity);
        this.bound = bound;
        this.source = ErrorSource.DEFAULT_SOURCE.named(category, name);
        this.context = context;
    }

    public ConcurrentStringMap(int bound, String category, String name) {
        this(bound, BoundsPolicy.WARN_IF_BOUND_EXCEEDED, null, category, name, null);
    }

    public ConcurrentStringMap(int bound, String category, String name, Object context) {
        this(bound, BoundsPolicy.WARN_IF_BOUND_EXCEEDED, null, category, name, context);
    }

    public ConcurrentStringMap(int bound, BoundsPolicy policy, String category, String name) {
        this(bound, policy, null, category, name, null);
    }

    public ConcurrentStringMap(int bound, BoundsPolicy policy, String category, String name, Object context) {
        this(bound, policy, null, category, name, context);
    }

    public ConcurrentStringMap(int bound, BoundsPolicy policy, Runnable action, String category, String name) {
        this(bound, policy, action, category, name, null);
    }

    private ConcurrentStringMap(int bound, BoundsPolicy policy, Runnable action, String category, String name,
                                Object context) {
        super(Math.min(Math.max(bound, 1), 16));
        this.bound = bound;
        this.source = new ErrorSource(category, name, policy, action);
        this.context = context;
    }

    public void setBound(int bound) {
        this.bound = bound;
    }

    public void setCapacity(int capacity) {
        this.bound = capacity;
    }

    public V put(K key, V value) {
        if (!containsKey(key) && !source.admit(size(), bound)) {
            return null;
        }
        return super.put(key, value);
    }

    public V putIfAbsent(K key, V value) {
        V existing = get(key);
        if (existing != null) {
            return existing;
        }
        if (!source.admit(size(), bound)) {
            return null;
        }
        return super.putIfAbsent(key, value);
    }

    public void putAll(Map<? extends K, ? extends V> map) {
        for (Map.Entry<? extends K, ? extends V> e : map.entrySet()) {
            put(e.getKey(), e.getValue());
        }
    }

    public String toString() {
        return source + "[" + size() + "/" + bound + "]";
    }
}
