package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;

/**
 * Report task which hands its delta straight to its measure when executed.
 */
public class DirectReportTask implements ReportTask {

    private long delta;
    private MetricAggregator measure;
    private final Thread thread;

    public DirectReportTask(long delta, MetricAggregator measure, Thread thread) {
        this.delta = delta;
        this.measure = measure;
        this.thread = thread;
    }

    public void execute() {
        MetricAggregator m = measure;
        if (m != null) {
            m.report(delta);
        }
        // a task is executed once per fill
        measure = null;
        delta = 0L;
    }

    public Thread getThread() {
        return thread;
    }

    public void set(long delta, MetricAggregator measure) {
        this.delta = delta;
        this.measure = measure;
    }

    public String toString() {
        return "DirectReportTask[delta=" + delta + ", thread=" + (thread == null ? "none" : thread.getName()) + "]";
    }
}
