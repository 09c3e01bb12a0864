package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.collections.PooledMap;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Pool of reusable maps.
 */
public final class MapPoolUtil {
    static final int MAX_POOLED = 256;

    private static final ConcurrentLinkedQueue<PooledMap> POOL = new ConcurrentLinkedQueue<PooledMap>();

    private MapPoolUtil() {
    }

    public static void release(PooledMap map) {
        if (map == null) {
            return;
        }
        map.clear();
        if (POOL.size() < MAX_POOLED) {
            POOL.offer(map);
        }
    }
}
