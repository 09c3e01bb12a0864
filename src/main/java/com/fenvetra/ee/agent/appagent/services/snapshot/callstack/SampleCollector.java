package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.util.spi.BlockTimeSample;

import java.util.ArrayList;
import java.util.List;

/**
 * The samples of a sampling session, with the thread's block, wait and CPU times when the session began.
 */
class SampleCollector implements BlockTimeSample {

    private final List<CallStackSample> samples = new ArrayList<CallStackSample>();
    private long baseBlockedTime;
    private long baseWaitedTime;
    private long baseCpuTime;

    SampleCollector(CallStackSamplingTask owner) {
    }

    public synchronized void setTimes(long blockedTime, long waitedTime, long cpuTime) {
        this.baseBlockedTime = blockedTime;
        this.baseWaitedTime = waitedTime;
        this.baseCpuTime = cpuTime;
    }

    synchronized void add(CallStackSample sample) {
        samples.add(sample);
    }

    synchronized void clear() {
        samples.clear();
        baseBlockedTime = 0L;
        baseWaitedTime = 0L;
        baseCpuTime = 0L;
    }
}
