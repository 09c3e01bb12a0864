package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Timing state of one transaction: when it started, the response times
 * recorded for it, whether it ended in error and the segments it sampled.
 */
public class TimeTracker {
    private final TransactionContext2 transaction;
    private final ErrorTracker errorTracker = new ErrorTracker();
    private volatile long startTime;
    private volatile int responseTime = -1;
    private volatile Details details;

    public TimeTracker(TransactionContext2 transaction) {
        this.transaction = transaction;
        this.startTime = System.currentTimeMillis();
    }

    public long getStartTime() {
        return this.startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public ErrorTracker getErrorTracker() {
        return this.errorTracker;
    }

    public boolean hasDetails() {
        return this.details != null;
    }

    public Details getDetails() {
        return this.details;
    }

    public synchronized void recordResponseTime(TransactionContext2 context, SampleTask segment, int responseTime) {
        this.responseTime = responseTime;
        if (this.details == null) {
            TransactionContext2 owner = context != null ? context : this.transaction;
            BusinessTransaction2 bt = owner != null ? owner.getBusinessTransaction() : null;
            this.details = new Details(bt != null ? bt.getName() : null);
        }
        if (segment != null) {
            this.details.tasks.add(segment);
        }
    }

    /**
     * Whether the transaction ended in error.
     */
    public static class ErrorTracker {
        private volatile boolean error;

        public void markError() {
            this.error = true;
        }
    }

    /**
     * The service the transaction was recorded for and the segments it sampled.
     */
    public static class Details {
        private final String serviceName;
        private final List<SampleTask> tasks = new ArrayList<SampleTask>();

        Details(String serviceName) {
            this.serviceName = serviceName;
        }

        public String getServiceName() {
            return this.serviceName;
        }

        public synchronized boolean contains(SampleTask task) {
            return this.tasks.contains(task);
        }

        public synchronized Collection<SampleTask> getTasks() {
            return new ArrayList<SampleTask>(this.tasks);
        }
    }
}
