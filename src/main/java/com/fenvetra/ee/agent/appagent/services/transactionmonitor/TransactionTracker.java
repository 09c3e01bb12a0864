package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Tracks one transaction: the information points it hit, with their count and total time, for as
 * long as the tracker is valid.
 */
public class TransactionTracker implements InfoPointTracker {
    private final Map<String, long[]> infoPoints = new LinkedHashMap<String, long[]>();
    private volatile boolean valid = true;

    public synchronized void addInfoPoint(String infoPointKey, int elapsedTime) {
        if (!valid || infoPointKey == null) {
            return;
        }
        long[] entry = infoPoints.get(infoPointKey);
        if (entry == null) {
            entry = new long[2];
            infoPoints.put(infoPointKey, entry);
        }
        entry[0]++;
        entry[1] += elapsedTime;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }
}
