package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;

/**
 * Decides which transactions get their call stacks sampled and keeps count of the sampling in progress.
 */
public interface CallStackSampler3 {

    void start();

    void stop();

    void attach(TransactionContext2 ctx);

    boolean canCollect(ExitCallContext exitCallContext);

    void track(ExitCallContext exitCallContext);

    void release(ExitCallContext exitCallContext);

    boolean tryCount();

    boolean isCollecting();

    void setCollecting(boolean collecting);

    void setActive(boolean active);

    void setMaxDepth(int maxDepth);

    CallStackSampler3 switchMode();
}
