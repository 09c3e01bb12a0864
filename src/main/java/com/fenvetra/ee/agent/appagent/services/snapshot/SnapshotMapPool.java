package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.util.collections.PooledMap;

import java.util.Map;

/**
 * Tells whether an exit call map of a snapshot came from the map pool, so that it may go back to it.
 */
public final class SnapshotMapPool {

    private SnapshotMapPool() {
    }

    public static boolean ownsMap(Map<?, ?> map) {
        return map instanceof PooledMap;
    }

    public static boolean ownsNestedMap(Map<?, ? extends Map<?, ?>> map) {
        return map instanceof PooledMap;
    }
}
