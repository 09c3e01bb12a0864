package com.fenvetra.ee.util.collections;

import com.fenvetra.ee.util.javaspecific.JavaSpecificHook;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.Scheduler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A loading cache whose entries expire a time after they were stored; a scheduled sweep removes expired entries.
 */
public abstract class ExpiringCache<K, V> {
    private final ConcurrentMap<K, Object[]> entries = new ConcurrentHashMap<K, Object[]>();
    private final long timeoutMillis;

    protected ExpiringCache(Scheduler scheduler, long timeoutMillis, long sweepMillis) {
        this.timeoutMillis = timeoutMillis;
        if (scheduler != null) {
            scheduler.scheduleWithFixedDelay(new JavaSpecificHook() {
                public void run() {
                    sweep();
                }
            }, sweepMillis, sweepMillis, AgentTimeUnit.MILLISECONDS);
        }
    }

    public abstract V load(K key);

    private boolean expired(Object[] entry, long now) {
        return now - ((Long) entry[1]).longValue() > timeoutMillis;
    }

    @SuppressWarnings("unchecked")
    public V getIfPresent(Object key) {
        Object[] entry = entries.get(key);
        if (entry == null || expired(entry, System.currentTimeMillis())) {
            return null;
        }
        return (V) entry[0];
    }

    public V get(K key) {
        V value = getIfPresent(key);
        if (value == null) {
            value = load(key);
            if (value != null) {
                put(key, value);
            }
        }
        return value;
    }

    public void put(K key, V value) {
        entries.put(key, new Object[]{value, Long.valueOf(System.currentTimeMillis())});
    }

    public V remove(K key) {
        Object[] entry = entries.remove(key);
        @SuppressWarnings("unchecked")
        V value = entry == null ? null : (V) entry[0];
        return value;
    }

    public int size() {
        return entries.size();
    }

    void sweep() {
        long now = System.currentTimeMillis();
        for (Map.Entry<K, Object[]> e : entries.entrySet()) {
            if (expired(e.getValue(), now)) {
                entries.remove(e.getKey(), e.getValue());
            }
        }
    }
}
