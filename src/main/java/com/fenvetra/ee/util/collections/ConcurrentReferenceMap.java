package com.fenvetra.ee.util.collections;

public class ConcurrentReferenceMap<K, V> extends ConcurrentReferenceHashMap<K, V> {
    public ConcurrentReferenceMap(Option option) {
        super(option);
    }
}
