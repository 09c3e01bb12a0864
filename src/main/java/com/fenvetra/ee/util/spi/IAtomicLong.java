package com.fenvetra.ee.util.spi;

public interface IAtomicLong {
    long get();

    void set(long value);

    long getAndSet(long value);

    boolean compareAndSet(long expected, long value);

    long incrementAndGet();

    long getAndIncrement();

    long decrementAndGet();

    long addAndGet(long delta);
}
