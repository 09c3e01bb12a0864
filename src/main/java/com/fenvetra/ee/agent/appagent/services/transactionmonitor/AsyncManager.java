package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AsyncCorrelationContext;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps the asynchronous transactions in progress and the work they handed
 * to other threads until that work completes.
 */
public class AsyncManager {
    private final Set<TransactionContext2> transactions =
            Collections.newSetFromMap(new ConcurrentHashMap<TransactionContext2, Boolean>());
    private final ConcurrentHashMap<AsyncCorrelationContext, AtomicLong> pendingHandOffs =
            new ConcurrentHashMap<AsyncCorrelationContext, AtomicLong>();
    private final AtomicLong handOffIds = new AtomicLong();

    public void attach(TransactionContext2 transaction) {
        if (transaction != null) {
            transactions.add(transaction);
        }
    }

    public void detach(TransactionContext2 transaction) {
        if (transaction != null) {
            transactions.remove(transaction);
        }
    }

    public void track(TransactionContext2 transaction) {
        attach(transaction);
    }

    public void untrack(TransactionContext2 transaction) {
        detach(transaction);
    }

    public synchronized long registerHandOff(AsyncCorrelationContext context) {
        AtomicLong pending = pendingHandOffs.get(context);
        if (pending == null) {
            AtomicLong created = new AtomicLong();
            pending = pendingHandOffs.putIfAbsent(context, created);
            if (pending == null) {
                pending = created;
            }
        }
        pending.incrementAndGet();
        return handOffIds.incrementAndGet();
    }

    public synchronized void completeHandOff(AsyncCorrelationContext context) {
        AtomicLong pending = pendingHandOffs.get(context);
        if (pending != null && pending.decrementAndGet() <= 0) {
            pendingHandOffs.remove(context);
        }
    }

    public long getPendingCount(AsyncCorrelationContext context) {
        AtomicLong pending = pendingHandOffs.get(context);
        return pending != null ? pending.get() : 0L;
    }
}
