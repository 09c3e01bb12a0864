package com.fenvetra.ee.agent.util;

public class LongKeyMap<V> extends ConcurrentStringMap<Long, V> {
    public LongKeyMap(int bound, String category, String name) {
        super(bound, category, name);
    }
}
