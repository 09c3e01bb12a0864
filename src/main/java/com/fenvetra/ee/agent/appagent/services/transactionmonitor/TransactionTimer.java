package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.util.TimeUtil;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Keeps, for each business transaction, when a transaction with snapshots
 * enabled last started and how many have started.
 */
public class TransactionTimer {
    private final ConcurrentMap<Long, long[]> tracked = new ConcurrentHashMap<Long, long[]>();

    public void track(long businessTransactionId) {
        long[] entry = tracked.get(businessTransactionId);
        if (entry == null) {
            long[] created = new long[2];
            entry = tracked.putIfAbsent(businessTransactionId, created);
            if (entry == null) {
                entry = created;
            }
        }
        synchronized (entry) {
            entry[0] = TimeUtil.now();
            entry[1]++;
        }
    }
}
