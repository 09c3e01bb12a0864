package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.util.javaspecific.JavaSpecificHook;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;

/**
 * Decides which transactions get their call stacks sampled and keeps count of the sampling in progress.
 */
public interface CallStackSampler3 {

    void start();

    void stop();

    void attach(TransactionContext2 ctx);

    void onTransactionStart(TransactionContext2 ctx);

    void onTransactionEnd(TransactionContext2 ctx);

    boolean shouldSample(TransactionContext2 ctx);

    boolean canCollect(ExitCallContext exitCallContext);

    void track(ExitCallContext exitCallContext);

    void release(ExitCallContext exitCallContext);

    boolean tryCount();

    boolean canSample();

    void adjustDepth(int delta);

    int getDepth();

    boolean isEnabled();

    boolean isCollecting();

    void setCollecting(boolean collecting);

    void setActive(boolean active);

    void setMaxDepth(int maxDepth);

    void setSuppressed(boolean suppressed);

    void reset();

    CallStackSampler3 createSampler();

    CallStackSampler3 switchMode();

    ScheduledTask scheduleTask(JavaSpecificHook task, long interval, AgentTimeUnit unit);
}
