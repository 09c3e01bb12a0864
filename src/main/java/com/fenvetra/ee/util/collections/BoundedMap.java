package com.fenvetra.ee.util.collections;

import java.util.concurrent.ConcurrentMap;

public interface BoundedMap<K, V> extends ConcurrentMap<K, V>, com.fenvetra.ee.util.collections.bounded.BoundedMap<K, V> {
}
