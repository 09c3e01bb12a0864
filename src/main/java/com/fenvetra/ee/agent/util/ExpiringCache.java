package com.fenvetra.ee.agent.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A named cache whose entries expire a fixed time after they were stored; a filter decides which values are kept.
 */
public class ExpiringCache<K, V> {
    private final ConcurrentMap<K, Entry<V>> entries;
    private final String name;
    private final long expiryMillis;
    private final CacheabilityCheck<K, V> cacheability;
    private final CacheRetentionFilter<K, V> retention;

    static final class Entry<V> {
        final V value;
        final long storedAt;

        Entry(V value, long storedAt) {
            this.value = value;
            this.storedAt = storedAt;
        }
    }

    public ExpiringCache(int size, int concurrency, String name, long expiryMillis, CacheabilityCheck<K, V> check) {
        this(size, concurrency, name, expiryMillis, check, null);
    }

    public ExpiringCache(int size, int concurrency, String name, long expiryMillis, CacheRetentionFilter<K, V> filter) {
        this(size, concurrency, name, expiryMillis, null, filter);
    }

    private ExpiringCache(int size, int concurrency, String name, long expiryMillis, CacheabilityCheck<K, V> check,
                          CacheRetentionFilter<K, V> filter) {
        this.entries = new ConcurrentHashMap<K, Entry<V>>(Math.max(size, 16), 0.75f, Math.max(concurrency, 1));
        this.name = name;
        this.expiryMillis = expiryMillis;
        this.cacheability = check;
        this.retention = filter;
    }

    private boolean keep(K key, V value) {
        if (cacheability != null) {
            return cacheability.isCacheable(key, value);
        }
        return retention == null || retention.keepDescriptor(key, value);
    }

    private boolean expired(Entry<V> entry, long now) {
        return expiryMillis > 0 && now - entry.storedAt > expiryMillis;
    }

    public V get(K key) {
        Entry<V> entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if (expired(entry, System.currentTimeMillis())) {
            entries.remove(key, entry);
            return null;
        }
        return entry.value;
    }

    public V putIfAbsent(K key, V value) {
        if (!keep(key, value)) {
            return null;
        }
        long now = System.currentTimeMillis();
        Entry<V> fresh = new Entry<V>(value, now);
        while (true) {
            Entry<V> old = entries.putIfAbsent(key, fresh);
            if (old == null) {
                return null;
            }
            if (!expired(old, now)) {
                return old.value;
            }
            if (entries.replace(key, old, fresh)) {
                return null;
            }
        }
    }

    public String toString() {
        return name + "[" + entries.size() + "]";
    }
}
