package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotLimiter;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.commonservices.AgentServices;
import com.fenvetra.ee.util.javaspecific.CounterState;
import com.fenvetra.ee.util.reflect.ClassInfoUtil;
import com.fenvetra.ee.util.spi.Counter;
import com.fenvetra.ee.util.spi.Scheduler;

/**
 * The sampler mode used while call stacks are switched off: it keeps count of the transactions in flight
 * and lets the snapshot limiter alone decide, and switches back to the standard sampler.
 */
public class AlternateCallStackSampler extends AbstractCallStackSampler
{
    protected final SnapshotLimiter state;
    private final Counter pendingCounter;

    public AlternateCallStackSampler(Scheduler scheduler, SnapshotLimiter state, AgentServices commonServices)
    {
        super(scheduler, commonServices);
        this.state = state;
        this.pendingCounter = new CounterState(0);
    }

    @Override
    public void applyState(boolean initial, boolean invocation)
    {
        this.pendingCounter.increment();
    }

    @Override
    public void applyStateSingle(boolean initial)
    {
        this.pendingCounter.decrement();
    }

    @Override
    public boolean isEnabled()
    {
        return false;
    }

    @Override
    public boolean shouldSampleTransaction(boolean initial, boolean invocation, TransactionContext2 ctx)
    {
        if (TransactionMonitorService.getInstance().isSamplingForced())
        {
            return true;
        }
        return this.pendingCounter.get() < SnapshotService3.pendingLimit && !this.state.isLimitReached();
    }

    @Override
    void resetCounters()
    {
        this.pendingCounter.set(0);
    }

    @Override
    void resetPendingCounter()
    {
        this.pendingCounter.set(0);
    }

    @Override
    public CallStackSampler3 createSampler()
    {
        stop();
        return new StandardCallStackSampler(this.scheduler, this.state, this.commonServices);
    }

    @Override
    public String toString()
    {
        return ClassInfoUtil.getShortName(getClass()) + "[pending=" + this.pendingCounter.get() + "/"
                + SnapshotService3.pendingLimit + ", limitReached=" + this.state.isLimitReached() + "]";
    }
}
