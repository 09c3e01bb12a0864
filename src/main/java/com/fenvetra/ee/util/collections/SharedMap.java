package com.fenvetra.ee.util.collections;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A concurrent map that a registry shares with the contexts copied from it.
 */
public class SharedMap<K, V> extends ConcurrentHashMap<K, V> {
    public SharedMap() {
        super();
    }

    public SharedMap(Map<? extends K, ? extends V> map) {
        super(map);
    }
}
