package com.fenvetra.ee.util.spi;

public interface Counter {
    int get();

    void set(long value);

    long increment();

    long decrement();

    int add(long delta);

    int incrementAndGet();

    long addAndGet(long delta);

    long getAndSet(long value);

    boolean compareAndSet(long expected, long value);

    void reset();

    int getValue();

    void setValue(int value);

    int getCount();
}
