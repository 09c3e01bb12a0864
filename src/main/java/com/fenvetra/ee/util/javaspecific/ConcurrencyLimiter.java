package com.fenvetra.ee.util.javaspecific;

import java.util.concurrent.Semaphore;

/**
 * Limits how many samplers run at the same time.
 */
public class ConcurrencyLimiter extends Semaphore {
    public static final int DEFAULT_PERMITS = 1;

    public ConcurrencyLimiter() {
        this(DEFAULT_PERMITS);
    }

    public ConcurrencyLimiter(int permits) {
        super(permits, true);
    }
}
