package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.EventContext;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Limits how many methods are instrumented by rule per minute.
 */
class Throttle {

    static final int DEFAULT_LIMIT = 500;

    private final int limit;
    private final Stats stats = new Stats();

    Throttle(EventContext eventContext) {
        this(eventContext, DEFAULT_LIMIT);
    }

    Throttle(EventContext eventContext, int limit) {
        this.limit = limit;
        if (eventContext != null) {
            eventContext.scheduleAtFixedRate(new Runnable() {
                public void run() {
                    stats.getCounter().set(0);
                }
            }, 1L, 1L, AgentTimeUnit.MINUTES);
        }
    }

    boolean isAllowed() {
        return stats.getCounter().get() < limit;
    }

    int getCount() {
        return limit;
    }

    Stats getStats() {
        return stats;
    }

    static final class Stats {

        private final AtomicInteger counter = new AtomicInteger();

        AtomicInteger getCounter() {
            return counter;
        }
    }
}
