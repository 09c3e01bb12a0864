package com.fenvetra.ee.util.collections.bounded;

import java.util.Map;

public interface BoundedMap<K, V> extends Map<K, V> {
    void setCapacity(int capacity);
}
