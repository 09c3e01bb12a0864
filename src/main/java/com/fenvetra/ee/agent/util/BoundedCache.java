package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.collections.Cache;
import com.fenvetra.ee.util.collections.EventListener;
import com.fenvetra.ee.util.collections.bounded.Bounded;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.spi.Scheduler;

import java.util.EnumSet;
import java.util.Map;

public class BoundedCache<K, V> extends Cache<K, V> implements Bounded {
    private volatile int bound;
    private final ErrorSource source;
    private final EventListener listener;
    private final Object context;

    public BoundedCache(int bound, String category, String name, Object context) {
        this(16, 0.75f, 16, ReferenceType.STRONG,
                ReferenceType.STRONG, null, (EnumSet<Option>) null, bound, BoundsPolicy.WARN_IF_BOUND_EXCEEDED,
                category, name, context);
    }

    /**
     * A cache that, once it holds more than the bound, is emptied by a task on the given scheduler.
     */
    public BoundedCache(Scheduler scheduler, int bound) {
        this(16, 0.75f, 16, ReferenceType.STRONG, ReferenceType.STRONG, null, (EnumSet<Option>) null, bound,
                BoundsPolicy.CALL_ACTION_IF_BOUND_EXCEEDED, null, null, null, scheduler);
    }

    public BoundedCache(int bound, BoundsPolicy policy, String category, String name) {
        this(16, 0.75f, 16, ReferenceType.STRONG,
                ReferenceType.STRONG, null, (EnumSet<Option>) null, bound, policy, category, name, null);
    }

    public BoundedCache(ReferenceType keyType, ReferenceType valueType, int bound, BoundsPolicy policy,
                        String category, String name) {
        this(16, 0.75f, 16, keyType, valueType, null,
                (EnumSet<Option>) null, bound, policy, category, name, null);
    }

    public BoundedCache(Option option, int bound, BoundsPolicy policy, String category, String name) {
        this(16, 0.75f, 16, ReferenceType.WEAK,
                ReferenceType.STRONG, null, EnumSet.of(option), bound, policy, category, name, null);
    }

    public BoundedCache(int initialCapacity, ReferenceType keyType, ReferenceType valueType, EventListener listener,
                        int bound, BoundsPolicy policy, String category, String name) {
        this(initialCapacity, 0.75f, 16, keyType, valueType, listener,
                (EnumSet<Option>) null, bound, policy, category, name, null);
    }

    public BoundedCache(int initialCapacity, float loadFactor, int concurrencyLevel, ReferenceType keyType,
                        ReferenceType valueType, EventListener listener, Option option, int bound,
                        BoundsPolicy policy, String category, String name) {
        this(initialCapacity, loadFactor, concurrencyLevel, keyType, valueType, listener, EnumSet.of(option), bound,
                policy, category, name, null);
    }

    public BoundedCache(int initialCapacity, float loadFactor, int concurrencyLevel, ReferenceType keyType,
                        ReferenceType valueType, EventListener listener, EnumSet<Option> options, int bound,
                        BoundsPolicy policy, String category, String name) {
        this(initialCapacity, loadFactor, concurrencyLevel, keyType, valueType, listener, options, bound, policy,
                category, name, null);
    }

    private BoundedCache(int initialCapacity, float loadFactor, int concurrencyLevel, ReferenceType keyType,
                         ReferenceType valueType, EventListener listener, EnumSet<Option> options, int bound,
                         BoundsPolicy policy, String category, String name, Object context) {
        this(initialCapacity, loadFactor, concurrencyLevel, keyType, valueType, listener, options, bound, policy,
                category, name, context, null);
    }

    private BoundedCache(int initialCapacity, float loadFactor, int concurrencyLevel, ReferenceType keyType,
                         ReferenceType valueType, EventListener listener, EnumSet<Option> options, int bound,
                         BoundsPolicy policy, String category, String name, Object context,
                         final Scheduler scheduler) {
        super(initialCapacity, loadFactor, concurrencyLevel, keyType, valueType, options);
        this.bound = bound;
        this.listener = listener;
        this.context = context;
        Runnable action = null;
        if (scheduler != null) {
            final Runnable clearTask = new Runnable() {
                public void run() {
                    clear();
                }
            };
            action = new Runnable() {
                public void run() {
                    scheduler.schedule(clearTask);
                }
            };
        }
        this.source = new ErrorSource(category, name, policy, action);
    }

    public void setBound(int bound) {
        this.bound = bound;
    }

    private boolean admit(K key) {
        if (containsKey(key)) {
            return true;
        }
        int size = size();
        if (size < bound) {
            return true;
        }
        if (listener != null) {
            listener.handleEvent(this);
        }
        return source.admit(size, bound);
    }

    public V put(K key, V value) {
        if (!admit(key)) {
            return null;
        }
        return super.put(key, value);
    }

    public V putIfAbsent(K key, V value) {
        V existing = get(key);
        if (existing != null) {
            return existing;
        }
        if (!admit(key)) {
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
