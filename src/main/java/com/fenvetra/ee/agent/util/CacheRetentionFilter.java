package com.fenvetra.ee.agent.util;

public interface CacheRetentionFilter<K, V> {
    boolean keepDescriptor(K key, V value);
}
