package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;

/**
 * Application-wide error counts of the current reporting window: errors
 * reported to the controller, HTTP code errors, HTTP page errors and other
 * errors, each by error level, and the count of every error id.
 */
public class AppExecutionMetricCollection {

    /** number of error levels kept apart; higher levels count in the last slot */
    public static final int LEVELS = 8;

    private final AtomicLongArray reported = new AtomicLongArray(LEVELS);
    private final AtomicLongArray httpCode = new AtomicLongArray(LEVELS);
    private final AtomicLongArray httpPage = new AtomicLongArray(LEVELS);
    private final AtomicLongArray other = new AtomicLongArray(LEVELS);
    private final ConcurrentHashMap<Long, AtomicLong> countById = new ConcurrentHashMap<Long, AtomicLong>();

    private static int slot(int level) {
        if (level < 0) {
            return 0;
        }
        return level >= LEVELS ? LEVELS - 1 : level;
    }

    public void addReportedErrorCount(int level) {
        reported.incrementAndGet(slot(level));
    }

    public void addHttpCodeErrorCount(int level) {
        httpCode.incrementAndGet(slot(level));
    }

    public void addHttpPageErrorCount(int level) {
        httpPage.incrementAndGet(slot(level));
    }

    public void addOtherErrorCount(int level) {
        other.incrementAndGet(slot(level));
    }

    /** Add {@code count} occurrences of the error {@code errorId}. */
    public void addErrorCount(long errorId, long count) {
        if (count <= 0) {
            return;
        }
        AtomicLong counter = countById.get(errorId);
        if (counter == null) {
            AtomicLong created = new AtomicLong();
            counter = countById.putIfAbsent(errorId, created);
            if (counter == null) {
                counter = created;
            }
        }
        counter.addAndGet(count);
    }
}
