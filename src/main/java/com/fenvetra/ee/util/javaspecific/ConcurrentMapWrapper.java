package com.fenvetra.ee.util.javaspecific;

public class ConcurrentMapWrapper<K, V> extends CacheMap<K, V> {
    public ConcurrentMapWrapper() {
        super();
    }

    public ConcurrentMapWrapper(int initialCapacity) {
        super(initialCapacity);
    }
}
