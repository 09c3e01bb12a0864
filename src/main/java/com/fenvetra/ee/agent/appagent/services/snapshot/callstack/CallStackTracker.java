package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.commonservices.AgentServices;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the transactions that a call stack sampler refused to sample, per period and in all.
 */
class CallStackTracker {

    private final AgentServices services;
    private final AbstractCallStackSampler sampler;
    private final AtomicLong periodRejections = new AtomicLong();
    private final AtomicLong totalRejections = new AtomicLong();

    CallStackTracker(AgentServices services, AbstractCallStackSampler sampler) {
        this.services = services;
        this.sampler = sampler;
    }

    void recordRejection() {
        periodRejections.incrementAndGet();
        totalRejections.incrementAndGet();
    }

    void resetPeriod() {
        long rejected = periodRejections.getAndSet(0L);
        if (rejected > 0L && AbstractCallStackSampler.getLogger().isDebugEnabled()) {
            AbstractCallStackSampler.getLogger().debug(sampler + " rejected " + rejected);
        }
    }

    void resetAll() {
        periodRejections.set(0L);
        totalRejections.set(0L);
    }

    long getTotalRejections() {
        return totalRejections.get();
    }
}
