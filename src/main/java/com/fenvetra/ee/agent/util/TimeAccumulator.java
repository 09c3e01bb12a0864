package com.fenvetra.ee.agent.util;

import java.util.concurrent.atomic.AtomicLong;

public class TimeAccumulator {
    private final AtomicLong total = new AtomicLong();
    private final AtomicLong count = new AtomicLong();

    public void add(long time) {
        total.addAndGet(time);
        count.incrementAndGet();
    }
}
