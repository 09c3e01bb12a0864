package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.controller.api.constants.AppAgentOperationStatus;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The limits of collection capture: how many collections are copied and how many entries of each, and the
 * global bounds of the object caches; counts how often the object cache was full.
 */
public final class CacheLimits {

    private static final Logger LOG = Logger.getLogger(CacheLimits.class.getName());
    private static final CacheLimits INSTANCE = new CacheLimits();

    public static final int DEFAULT_COPY_LIMIT = 10;
    public static final int DEFAULT_ENTRY_LIMIT = 100;

    public static volatile int maxCapacity = 1000;
    public static volatile int maxEntries = 100;
    public static volatile int maxSize = 10 * 1024 * 1024;

    private volatile int copyLimit = DEFAULT_COPY_LIMIT;
    private volatile int entryLimit = DEFAULT_ENTRY_LIMIT;
    private final AtomicInteger limitReachedCount = new AtomicInteger();
    private final Map<Long, AppAgentOperationStatus> statuses = new ConcurrentHashMap<Long, AppAgentOperationStatus>();

    private CacheLimits() {
    }

    public static CacheLimits getInstance() {
        return INSTANCE;
    }

    public void setLimits(Long operationId, Integer copies, Integer entries, boolean log) {
        if (copies != null && copies.intValue() > 0) {
            copyLimit = copies.intValue();
        }
        if (entries != null && entries.intValue() > 0) {
            entryLimit = entries.intValue();
        }
        if (log) {
            LOG.info("Collection capture limits: " + copyLimit + " copies of " + entryLimit + " entries");
        }
        if (operationId != null) {
            statuses.put(operationId, AppAgentOperationStatus.SUCCESSFUL);
        }
    }

    public void applyLimits(Long operationId, Integer copies, Integer entries, boolean log) {
        setLimits(operationId, copies, entries, log);
    }

    public int getCopyLimit() {
        return copyLimit;
    }

    public int getEntryLimit() {
        return entryLimit;
    }

    public void recordLimitReached() {
        limitReachedCount.incrementAndGet();
    }

    public int getLimitReachedCount() {
        return limitReachedCount.get();
    }

    public void reset() {
        copyLimit = DEFAULT_COPY_LIMIT;
        entryLimit = DEFAULT_ENTRY_LIMIT;
        limitReachedCount.set(0);
    }

    public Map<Long, AppAgentOperationStatus> getOperationStatuses() {
        Map<Long, AppAgentOperationStatus> copy = new HashMap<Long, AppAgentOperationStatus>(statuses);
        statuses.keySet().removeAll(copy.keySet());
        return copy;
    }
}
