package com.fenvetra.ee.agent.appagent.services;

/**
 * Per-key counters kept in arrays indexed by key, from 0 to {@link #capacity()}.
 */
abstract class IndexedTracker {

    public abstract short capacity();

    protected boolean isFlaggedCheck(int key) {
        return key >= 0 && key <= capacity();
    }
}
