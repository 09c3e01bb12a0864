package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;

public class LongKeyMap<V> extends ConcurrentStringMap<Long, V> {
    public LongKeyMap(int bound, String category, String name) {
        super(bound, category, name);
    }

    public LongKeyMap(int bound, BoundsPolicy policy, String category, String name) {
        super(bound, policy, category, name);
    }
}
