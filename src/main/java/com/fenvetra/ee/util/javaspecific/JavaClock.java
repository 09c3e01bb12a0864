package com.fenvetra.ee.util.javaspecific;

import com.fenvetra.ee.util.spi.Clock;

public class JavaClock implements Clock {
    private final long offsetMillis;

    public JavaClock(long offsetMillis) {
        this.offsetMillis = offsetMillis;
    }

    public long currentTimeMillis() {
        return System.currentTimeMillis() + offsetMillis;
    }
}
