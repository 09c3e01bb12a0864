package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * Decides whether a snapshot may be taken for a business transaction and how
 * much detail it may carry, within the limits of its request counter.
 */
public class SnapshotGate {
    private final ErrorSettings counter;

    public SnapshotGate(ErrorSettings counter) {
        this.counter = counter;
    }

    public boolean isBlocked() {
        return this.counter.isLimitReached();
    }

    public boolean tryAcquire(long businessTransactionId) {
        return this.counter.tryAcquire(businessTransactionId);
    }

    public boolean allowsDetail(long transactionWeight) {
        return !this.counter.isLimitReached();
    }
}
