package com.fenvetra.ee.util.spi;

public interface IAtomicLong {
    long get();

    void set(long value);

    boolean compareAndSet(long expected, long value);

    long incrementAndGet();
}
