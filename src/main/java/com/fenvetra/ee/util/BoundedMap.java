package com.fenvetra.ee.util;

import com.fenvetra.ee.agent.util.ConcurrentStringMap;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;

/**
 * A concurrent cache that stops taking new keys once it holds its bound.
 */
public class BoundedMap<K, V> extends ConcurrentStringMap<K, V> {
    public BoundedMap(int bound) {
        super(bound, BoundsPolicy.SILENT_FAIL_BOUND_EXCEEDED);
    }
}
