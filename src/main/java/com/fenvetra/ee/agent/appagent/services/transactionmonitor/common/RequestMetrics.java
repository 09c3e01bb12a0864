package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLongArray;

/**
 * Request counts and response times by business transaction, either of all
 * measured requests or of the requests that a snapshot captured.
 */
public class RequestMetrics {
    private static final int COUNT = 0;
    private static final int TOTAL = 1;
    private static final int MAX = 2;

    private final boolean snapshotsOnly;
    private final ConcurrentMap<Long, AtomicLongArray> byTransaction = new ConcurrentHashMap<Long, AtomicLongArray>();

    public RequestMetrics(boolean snapshotsOnly) {
        this.snapshotsOnly = snapshotsOnly;
    }

    public void record(int elapsed, TransactionContext2 transaction) {
        BusinessTransaction2 businessTransaction = transaction != null ? transaction.getBusinessTransaction() : null;
        if (businessTransaction == null || (this.snapshotsOnly && transaction.getSnapshot() == null)) {
            return;
        }
        AtomicLongArray values = this.byTransaction.computeIfAbsent(businessTransaction.getId(),
                id -> new AtomicLongArray(3));
        values.incrementAndGet(COUNT);
        values.addAndGet(TOTAL, elapsed);
        long max;
        while (elapsed > (max = values.get(MAX)) && !values.compareAndSet(MAX, max, elapsed)) {
        }
    }
}
