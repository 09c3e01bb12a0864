package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.util.StackTraceCapture;

/**
 * Per-thread batch of metric deltas. Deltas are collected here without any
 * locking and moved into a shared {@link ReportBuffer} once the batch is full.
 */
public class ThreadReportData {

    /** number of deltas a thread batches before handing them over */
    public static final int CAPACITY = 32;

    public final long threadId;
    public final long[] deltas;
    public final MetricAggregator[] measures;
    public int count;

    public ThreadReportData() {
        this(CAPACITY);
    }

    public ThreadReportData(int capacity) {
        if (capacity < 1) {
            capacity = 1;
        }
        this.threadId = StackTraceCapture.getThreadId(Thread.currentThread());
        this.deltas = new long[capacity];
        this.measures = new MetricAggregator[capacity];
    }

    /**
     * Record a delta.
     *
     * @return true when the batch is full and must be handed over (and then reset)
     */
    public boolean record(long delta, MetricAggregator measure) {
        if (count < deltas.length) {
            deltas[count] = delta;
            measures[count] = measure;
            count++;
        }
        return count >= deltas.length;
    }

    public void reset() {
        for (int i = 0; i < count; i++) {
            measures[i] = null;
            deltas[i] = 0L;
        }
        count = 0;
    }
}
