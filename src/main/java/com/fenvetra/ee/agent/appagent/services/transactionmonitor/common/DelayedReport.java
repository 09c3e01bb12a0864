package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptionContext;
import com.fenvetra.ee.util.TimeUtil;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A purge of a request context that is due after a timeout, unless the
 * request completes first.
 */
class DelayedReport implements Comparable<DelayedReport> {
    private static final AtomicLong sequence = new AtomicLong();

    private final ReportTarget target;
    private final InterceptionContext interceptionContext;
    private final long dueTime;
    private final long order = sequence.incrementAndGet();

    DelayedReport(ReportTarget target, InterceptionContext interceptionContext, long delaySeconds) {
        this.target = target;
        this.interceptionContext = interceptionContext;
        this.dueTime = TimeUtil.currentTimeMillis() + delaySeconds * 1000L;
    }

    long getDueTime() {
        return this.dueTime;
    }

    boolean isDue() {
        return TimeUtil.currentTimeMillis() >= this.dueTime;
    }

    InterceptionContext getInterceptionContext() {
        return this.interceptionContext;
    }

    void send() {
        this.target.purge(CurrentRequestContext.PurgeReason.TIMEOUT, this);
    }

    public int compareTo(DelayedReport other) {
        if (this.dueTime != other.dueTime) {
            return this.dueTime < other.dueTime ? -1 : 1;
        }
        return Long.compare(this.order, other.order);
    }
}
