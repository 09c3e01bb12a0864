package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * How the {@link BackgroundTransactionDataReporter} hands metric deltas to
 * its background thread.
 */
public enum BackgroundTransactionDataReporterQueueType {
    /** per-thread batches flushed into shared circular buffers (the default) */
    circular,
    /** one task per delta, put on round-robin blocking queues */
    threadLocalQueues,
    /** no background reporting */
    none
}
