package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * A unit of deferred metric reporting, queued by the
 * {@link BackgroundTransactionDataReporter} and executed by its drain cycle.
 * Tasks are reused: once executed they go back to the queue of their thread
 * and are refilled with {@link #set(long, com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator)}.
 */
public interface ReportTask {

    /** Report the held delta to the held measure. */
    void execute();

    /** @return the thread that owns this task (for reuse), or null when not pooled */
    Thread getThread();

    /** Refill this task with a new delta and measure. */
    void set(long delta, com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator measure);
}
