package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ExitPointMetricSet;

/**
 * Exit call values recorded by one transaction for one metric set, kept
 * locally and added to the metric set's aggregators when flushed.
 */
public class MetricState {
    private ExitPointMetricSet metricSet;
    private final boolean flagged;
    private long calls;
    private long errors;
    private long totalTime;

    public MetricState(ExitPointMetricSet metricSet, boolean flagged) {
        this.metricSet = metricSet;
        this.flagged = flagged;
    }

    public boolean isFlagged() {
        return flagged;
    }

    protected void setMetricSet(ExitPointMetricSet metricSet) {
        this.metricSet = metricSet;
    }

    public void record(long value, boolean error) {
        calls++;
        totalTime += value;
        if (error) {
            errors++;
        }
    }

    public void flush() {
        if (calls == 0) {
            return;
        }
        flushTo(metricSet);
        calls = 0;
        errors = 0;
        totalTime = 0;
    }

    protected void flushTo(ExitPointMetricSet target) {
        if (target == null) {
            return;
        }
        target.getCallsAggregator().add(calls);
        target.getResponseTimeAggregator().add(totalTime / calls);
        if (errors > 0) {
            target.getErrorsAggregator().add(errors);
        }
    }
}
