package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.collections.BoundedMap;
import com.fenvetra.ee.util.collections.EventListener;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;

import java.util.EnumSet;

public class BoundedReferenceMap<K, V> extends BoundedCache<K, V> implements BoundedMap<K, V> {
    public BoundedReferenceMap(int initialCapacity, float loadFactor, int concurrencyLevel, ReferenceType keyType,
                               ReferenceType valueType, EventListener listener, EnumSet<Option> options, int bound,
                               BoundsPolicy policy, String category, String name) {
        super(initialCapacity, loadFactor, concurrencyLevel, keyType, valueType, listener, options, bound, policy,
                category, name);
    }

    public void setCapacity(int capacity) {
        setBound(capacity);
    }
}
