package com.fenvetra.ee.util.collections;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that holds at most a fixed number of entries, dropping the least recently used one.
 */
public class FixedSizeLimit<K, V> extends LinkedHashMap<K, V> {
    private final int maxSize;

    public FixedSizeLimit(int maxSize) {
        super(16, 0.75f, true);
        this.maxSize = maxSize;
    }

    public int getMaxSize() {
        return maxSize;
    }

    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > maxSize;
    }
}
