package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ExitPointMetricSet;

/**
 * Exit call values of one transaction for one downstream call, reported both
 * to the business transaction's metrics and to the application-wide ones.
 */
public class ExitCallMetrics extends MetricState {
    private ExitPointMetricSet globalMetricSet;
    private boolean initialized;

    public ExitCallMetrics() {
        super(null, false);
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void initialize(ExitPointMetricSet transactionMetricSet, ExitPointMetricSet globalMetricSet) {
        setMetricSet(transactionMetricSet);
        this.globalMetricSet = globalMetricSet;
        initialized = true;
    }

    @Override
    protected void flushTo(ExitPointMetricSet target) {
        super.flushTo(target);
        super.flushTo(globalMetricSet);
    }
}
