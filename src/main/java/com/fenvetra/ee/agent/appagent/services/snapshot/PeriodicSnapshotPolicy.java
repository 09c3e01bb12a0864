package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.Scheduler;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The time sampling policy: the first transaction of each business transaction in every period gets a snapshot.
 */
public class PeriodicSnapshotPolicy implements SnapshotPolicyHandler {

    static final long PERIOD_MINUTES = 10L;

    private final Set<Long> sampledTransactions = ConcurrentHashMap.newKeySet();

    public PeriodicSnapshotPolicy(Scheduler scheduler) {
        scheduler.scheduleRepeating(new Runnable() {
            public void run() {
                sampledTransactions.clear();
            }
        }, PERIOD_MINUTES, PERIOD_MINUTES, AgentTimeUnit.MINUTES);
    }

    public SnapshotPolicy getPolicy() {
        return SnapshotPolicy.TIME_SAMPLING;
    }

    public SnapshotSettings evaluateSnapshot(TransactionContext2 context, long btId) {
        if (btId > 0L && sampledTransactions.add(btId)) {
            return new SnapshotSettings(true, PERIOD_MINUTES + " min");
        }
        return SnapshotSettings.defaults;
    }
}
