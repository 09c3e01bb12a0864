package com.fenvetra.ee.agent.appagent.services;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * What the execution dispatcher recorded: call counts by method, and the calls that followed an error.
 */
public class AgentState2 {

    public static final int MAX_METHODS = 5000;

    private final ConcurrentHashMap<String, AtomicLong> calls = new ConcurrentHashMap<String, AtomicLong>();
    private final AtomicLong errorCalls = new AtomicLong();

    void record(String method, boolean normal) {
        if (!normal) {
            errorCalls.incrementAndGet();
        }
        AtomicLong count = calls.get(method);
        if (count == null) {
            if (calls.size() >= MAX_METHODS) {
                return;
            }
            AtomicLong created = new AtomicLong();
            AtomicLong previous = calls.putIfAbsent(method, created);
            count = previous != null ? previous : created;
        }
        count.incrementAndGet();
    }

    public void reset() {
        calls.clear();
        errorCalls.set(0);
    }
}
