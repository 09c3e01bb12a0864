package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SnapshotDataCache {
    private static final Map<String, Object> CACHE = new ConcurrentHashMap<String, Object>();

    private SnapshotDataCache() {
    }

    public static void clear() {
        CACHE.clear();
    }
}
