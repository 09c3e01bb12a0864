package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts exit calls made while the monitor itself was protecting the call,
 * per backend, and how many of them failed.
 */
public class ProtectedCallRecorder {
    private final ConcurrentMap<String, AtomicLong> calls = new ConcurrentHashMap<String, AtomicLong>();
    private final ConcurrentMap<String, AtomicLong> errors = new ConcurrentHashMap<String, AtomicLong>();

    public void recordProtectedCall(String toComponentId, TransactionExitPointType exitPointType,
            String exitPointName, boolean capture, int timeTakenInMillis, boolean error, boolean sync) {
        String key = exitPointType + "|" + toComponentId + "|" + exitPointName;
        counter(calls, key).incrementAndGet();
        if (error) {
            counter(errors, key).incrementAndGet();
        }
    }

    private static AtomicLong counter(ConcurrentMap<String, AtomicLong> counters, String key) {
        AtomicLong counter = counters.get(key);
        if (counter == null) {
            AtomicLong created = new AtomicLong();
            counter = counters.putIfAbsent(key, created);
            if (counter == null) {
                counter = created;
            }
        }
        return counter;
    }
}
