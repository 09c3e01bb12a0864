package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotSchedule;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.commonservices.AgentServices;
import com.fenvetra.ee.util.reflect.ClassInfoUtil;
import com.fenvetra.ee.util.spi.Scheduler;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A call stack sampler that counts the snapshots started, running, queued and forced, and asks its policy,
 * through {@link #shouldSample(boolean, boolean, ExitCallContext)}, whether another one may be collected.
 */
public abstract class SnapshotPolicyBase extends AbstractCallStackSampler
{
    protected final SnapshotSchedule snapshotGate;
    protected final AtomicInteger startSnapshotCount = new AtomicInteger();
    protected final AtomicInteger concurrentSnapshotCount = new AtomicInteger();
    protected final AtomicInteger queuedSnapshotCount = new AtomicInteger();
    protected final AtomicInteger forcedSnapshotCount = new AtomicInteger();

    protected SnapshotPolicyBase(Scheduler scheduler, SnapshotSchedule snapshotSchedule, AgentServices commonServices)
    {
        super(scheduler, commonServices);
        this.snapshotGate = snapshotSchedule;
    }

    public abstract boolean shouldSample(boolean transactionStarting, boolean forceDecideStart, ExitCallContext exitCallContext);

    public abstract boolean isDisabled();

    @Override
    public void applyState(boolean initial, boolean invocation)
    {
        if (initial)
        {
            this.startSnapshotCount.incrementAndGet();
        }
        this.concurrentSnapshotCount.incrementAndGet();
    }

    @Override
    public void applyStateSingle(boolean initial)
    {
        if (initial)
        {
            decrement(this.startSnapshotCount);
        }
        decrement(this.concurrentSnapshotCount);
    }

    @Override
    public boolean isEnabled()
    {
        return !isDisabled();
    }

    @Override
    public boolean shouldSampleTransaction(boolean initial, boolean invocation, TransactionContext2 ctx)
    {
        if (this.snapshotGate.isClosed())
        {
            return false;
        }
        if (initial)
        {
            return this.startSnapshotCount.get() < SnapshotService3.startSnapshotLimit.get();
        }
        return this.concurrentSnapshotCount.get() < SnapshotService3.concurrentSnapshotLimit;
    }

    @Override
    public boolean canCollect(ExitCallContext exitCallContext)
    {
        return super.canCollect(exitCallContext) && shouldSample(false, false, exitCallContext);
    }

    @Override
    public void track(ExitCallContext exitCallContext)
    {
        this.queuedSnapshotCount.incrementAndGet();
        super.track(exitCallContext);
    }

    @Override
    public void release(ExitCallContext exitCallContext)
    {
        decrement(this.queuedSnapshotCount);
        super.release(exitCallContext);
    }

    @Override
    public CallStackSampler3 createSampler()
    {
        return this;
    }

    @Override
    void resetCounters()
    {
        this.startSnapshotCount.set(0);
        this.concurrentSnapshotCount.set(0);
        this.queuedSnapshotCount.set(0);
        this.forcedSnapshotCount.set(0);
    }

    @Override
    void resetPendingCounter()
    {
        this.queuedSnapshotCount.set(0);
    }

    private static void decrement(AtomicInteger counter)
    {
        if (counter.decrementAndGet() < 0)
        {
            counter.set(0);
        }
    }

    @Override
    public String toString()
    {
        return ClassInfoUtil.getShortName(getClass()) + "[started=" + this.startSnapshotCount.get()
                + ", running=" + this.concurrentSnapshotCount.get() + ", queued=" + this.queuedSnapshotCount.get()
                + ", forced=" + this.forcedSnapshotCount.get() + ", closed=" + this.snapshotGate.isClosed() + "]";
    }
}
