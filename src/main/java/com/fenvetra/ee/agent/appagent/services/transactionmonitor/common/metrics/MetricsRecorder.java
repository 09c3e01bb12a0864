package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallContext;

/**
 * Records call durations and abandoned calls into the agent metrics.
 */
public interface MetricsRecorder {
    void record(long duration);

    void recordElapsed(int elapsed, ExitCallContext call);

    void recordAbandoned(ExitCallContext call);
}
