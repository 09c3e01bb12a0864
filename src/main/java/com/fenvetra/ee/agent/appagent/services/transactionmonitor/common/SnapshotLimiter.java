package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Caps the snapshots that each business transaction takes in one interval
 * (a minute) at the agent's maximum of snapshots per interval.
 */
public class SnapshotLimiter {
    private static final long INTERVAL_MILLIS = 60000L;

    private final ConcurrentMap<Long, AtomicInteger> counts = new ConcurrentHashMap<Long, AtomicInteger>();
    private volatile long intervalStart = System.currentTimeMillis();

    private void rollInterval() {
        long now = System.currentTimeMillis();
        if (now - this.intervalStart >= INTERVAL_MILLIS) {
            synchronized (this) {
                if (now - this.intervalStart >= INTERVAL_MILLIS) {
                    this.counts.clear();
                    this.intervalStart = now;
                }
            }
        }
    }

    private static long idOf(TransactionContext2 transaction) {
        BusinessTransaction2 businessTransaction = transaction != null ? transaction.getBusinessTransaction() : null;
        return businessTransaction != null ? businessTransaction.getId() : -1L;
    }

    public boolean isAllowed(TransactionContext2 transaction) {
        rollInterval();
        AtomicInteger count = this.counts.get(idOf(transaction));
        return count == null || count.get() < TransactionMonitorService.getMaxSnapshotsPerInterval();
    }

    public void registerSnapshot(TransactionContext2 transaction) {
        rollInterval();
        this.counts.computeIfAbsent(idOf(transaction), id -> new AtomicInteger()).incrementAndGet();
    }
}
