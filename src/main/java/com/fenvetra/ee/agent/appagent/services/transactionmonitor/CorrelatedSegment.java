package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * The part of a correlated transaction that runs in this component; active
 * until the work handed to it has completed.
 */
public class CorrelatedSegment {
    private volatile boolean active = true;

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
