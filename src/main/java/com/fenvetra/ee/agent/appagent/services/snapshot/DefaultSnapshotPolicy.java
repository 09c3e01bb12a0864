package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The occurrence sampling policy, asked last: every n-th transaction of a business transaction gets a snapshot,
 * n being the snapshot service's sample rate.
 */
public class DefaultSnapshotPolicy implements SnapshotPolicyHandler {

    private final ConcurrentMap<Long, AtomicLong> occurrences = new ConcurrentHashMap<Long, AtomicLong>();

    public SnapshotPolicy getPolicy() {
        return SnapshotPolicy.OCCURRENCE_SAMPLING;
    }

    public SnapshotSettings evaluateSnapshot(TransactionContext2 context, long btId) {
        int rate = SnapshotService3.sampleRate;
        if (btId <= 0L || rate <= 0) {
            return SnapshotSettings.defaults;
        }
        AtomicLong count = occurrences.get(btId);
        if (count == null) {
            AtomicLong created = new AtomicLong();
            count = occurrences.putIfAbsent(btId, created);
            if (count == null) {
                count = created;
            }
        }
        if (count.incrementAndGet() % rate == 0L) {
            return new SnapshotSettings(true, String.valueOf(rate));
        }
        return SnapshotSettings.defaults;
    }
}
