package com.fenvetra.ee.util.javaspecific;

import com.fenvetra.ee.util.spi.Ticker;

import java.util.concurrent.atomic.AtomicLong;

public class SimpleTicker implements Ticker {
    private final AtomicLong ticks = new AtomicLong();

    public long tick() {
        return ticks.incrementAndGet();
    }
}
