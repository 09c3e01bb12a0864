package com.fenvetra.ee.agent.util;

public interface CacheabilityCheck<K, V> {
    boolean isCacheable(K key, V value);
}
