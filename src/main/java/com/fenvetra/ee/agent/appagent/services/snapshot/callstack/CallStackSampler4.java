package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotLimiter;
import com.fenvetra.ee.agent.commonservices.AgentServices;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.Scheduler;

/**
 * The alternate sampler that the standard sampler switches to; it clears its snapshot limiter every minute.
 */
public class CallStackSampler4 extends AlternateCallStackSampler
{
    public CallStackSampler4(Scheduler scheduler, SnapshotLimiter state, AgentServices commonServices)
    {
        super(scheduler, state, commonServices);
    }

    @Override
    public synchronized void start()
    {
        super.start();
        scheduleTask(new CallStackTask(this), 60L, AgentTimeUnit.SECONDS);
    }

    static void runScheduledSampling(CallStackSampler4 owner)
    {
        owner.state.resetCounters();
    }
}
