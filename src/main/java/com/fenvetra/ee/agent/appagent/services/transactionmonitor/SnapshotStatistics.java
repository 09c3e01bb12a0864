package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Exit call samples seen while snapshots were being taken: per exit point,
 * the number of samples, errors and their total time.
 */
public class SnapshotStatistics {
    private final ConcurrentMap<String, long[]> samples = new ConcurrentHashMap<String, long[]>();

    public void addExitCallSample(TransactionExitPointType exitPointType, String exitPointName, int timeTakenInMillis,
            boolean error) {
        String key = exitPointType + "|" + exitPointName;
        long[] sample = samples.get(key);
        if (sample == null) {
            long[] created = new long[3];
            sample = samples.putIfAbsent(key, created);
            if (sample == null) {
                sample = created;
            }
        }
        synchronized (sample) {
            sample[0]++;
            if (error) {
                sample[1]++;
            }
            sample[2] += timeTakenInMillis;
        }
    }
}
