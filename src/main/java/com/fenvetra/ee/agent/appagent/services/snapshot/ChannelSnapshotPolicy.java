package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.Scheduler;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The cross-application policy: a transaction whose caller in another tier asked for a snapshot gets one,
 * while the controller channel supports cross-application correlation, up to the call stack limit a minute.
 */
public class ChannelSnapshotPolicy implements SnapshotPolicyHandler {

    private final IConfigurationChannel channel;
    private final AtomicInteger takenThisMinute = new AtomicInteger();

    public ChannelSnapshotPolicy(IConfigurationChannel channel, Scheduler scheduler) {
        this.channel = channel;
        scheduler.scheduleRepeating(new Runnable() {
            public void run() {
                takenThisMinute.set(0);
            }
        }, 1L, 1L, AgentTimeUnit.MINUTES);
    }

    public SnapshotPolicy getPolicy() {
        return SnapshotPolicy.CROSS_APP_POLICY;
    }

    public SnapshotSettings evaluateSnapshot(TransactionContext2 context, long btId) {
        if (context.isSnapshotRequested() && channel.isInitializedAndAgentEnabled()
                && channel.isSupportCrossAppCorrelation()
                && takenThisMinute.incrementAndGet() <= SnapshotService3.callStackLimit) {
            return new SnapshotSettings(true, null);
        }
        return SnapshotSettings.defaults;
    }
}
