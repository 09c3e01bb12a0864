package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.util.spi.BlockTimeSample;

/**
 * Receives the current thread's blocked and waited times from the time source
 * into a sample: index 0 the blocked time, index 1 the waited time.
 */
class TimeSampleCallback implements BlockTimeSample {
    private final long[] sample;

    TimeSampleCallback(long[] sample) {
        this.sample = sample;
    }

    public void setTimes(long blockedTime, long waitedTime, long cpuTime) {
        this.sample[0] = blockedTime;
        this.sample[1] = waitedTime;
    }
}
