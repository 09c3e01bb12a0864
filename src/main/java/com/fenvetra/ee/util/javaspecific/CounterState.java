package com.fenvetra.ee.util.javaspecific;

import com.fenvetra.ee.util.spi.Counter;

import java.util.concurrent.atomic.AtomicLong;

public class CounterState implements Counter {
    static final long RATE_WINDOW_MILLIS = 60 * 1000L;

    private final AtomicLong value;
    private final AtomicLong windowStart = new AtomicLong(System.currentTimeMillis());
    private final AtomicLong windowCount = new AtomicLong();

    public CounterState() {
        this(0L);
    }

    public CounterState(long initial) {
        this.value = new AtomicLong(initial);
    }

    public int get() {
        return (int) value.get();
    }

    public int intValue() {
        return (int) value.get();
    }

    public void set(long newValue) {
        value.set(newValue);
    }

    public long increment() {
        tick();
        return value.incrementAndGet();
    }

    private void tick() {
        long now = System.currentTimeMillis();
        long start = windowStart.get();
        if (now - start >= RATE_WINDOW_MILLIS && windowStart.compareAndSet(start, now)) {
            windowCount.set(0L);
        }
        windowCount.incrementAndGet();
    }

    public long getRate() {
        if (System.currentTimeMillis() - windowStart.get() >= RATE_WINDOW_MILLIS) {
            return 0L;
        }
        return windowCount.get();
    }

    public int getValue() {
        return (int) value.get();
    }

    public void setValue(int newValue) {
        value.set(newValue);
    }

    public int getCount() {
        return (int) value.get();
    }

    public int next() {
        return (int) value.getAndIncrement();
    }

    public void rollback() {
        value.decrementAndGet();
    }

    public long decrement() {
        return value.decrementAndGet();
    }

    public int add(long delta) {
        return (int) value.addAndGet(delta);
    }

    public int incrementAndGet() {
        tick();
        return (int) value.incrementAndGet();
    }

    public long addAndGet(long delta) {
        return value.addAndGet(delta);
    }

    public long getAndSet(long newValue) {
        return value.getAndSet(newValue);
    }

    public boolean compareAndSet(long expected, long newValue) {
        return value.compareAndSet(expected, newValue);
    }

    public void reset() {
        value.set(0L);
    }

    public String toString() {
        return String.valueOf(value.get());
    }
}
