package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.util.javaspecific.JavaSpecificHook;

/**
 * Runs at the sampler's long interval: logs and clears the count of refused transactions.
 */
class LongTaskHandler implements JavaSpecificHook {

    private final CallStackTracker tracker;

    LongTaskHandler(CallStackTracker tracker) {
        this.tracker = tracker;
    }

    public void run() {
        long rejected = tracker.getTotalRejections();
        if (rejected > 0L) {
            AbstractCallStackSampler.getLogger().info(rejected + " transactions not sampled in the last "
                    + AbstractCallStackSampler.getInterval() + " minutes");
        }
        tracker.resetAll();
    }
}
