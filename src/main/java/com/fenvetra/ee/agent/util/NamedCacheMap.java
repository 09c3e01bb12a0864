package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.javaspecific.CacheMap;

public class NamedCacheMap<K, V> extends CacheMap<K, V> {
    private final String category;
    private final String name;

    public NamedCacheMap(int initialCapacity, String category, String name) {
        super(Math.max(initialCapacity, 1));
        this.category = category;
        this.name = name;
    }

    public String toString() {
        return category + "/" + name + "[" + size() + "]";
    }
}
