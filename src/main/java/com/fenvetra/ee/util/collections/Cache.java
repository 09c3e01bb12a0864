package com.fenvetra.ee.util.collections;

import java.util.EnumSet;

public class Cache<K, V> extends ConcurrentReferenceHashMap<K, V> {
    public Cache() {
        super();
    }

    public Cache(int initialCapacity) {
        super(initialCapacity);
    }

    public Cache(ReferenceType keyType, ReferenceType valueType) {
        super(keyType, valueType);
    }

    public Cache(int initialCapacity, ReferenceType keyType, ReferenceType valueType) {
        super(initialCapacity, keyType, valueType);
    }

    public Cache(Option option) {
        super(option);
    }

    public Cache(int initialCapacity, float loadFactor, int concurrencyLevel, ReferenceType keyType,
                 ReferenceType valueType, EnumSet<Option> options) {
        super(initialCapacity, loadFactor, concurrencyLevel, keyType, valueType, options);
    }

    public int approximateSize() {
        return size();
    }

    public int getSize() {
        return size();
    }
}
