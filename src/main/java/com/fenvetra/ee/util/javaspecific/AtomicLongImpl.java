package com.fenvetra.ee.util.javaspecific;

import com.fenvetra.ee.util.spi.AtomicLongValue;
import com.fenvetra.ee.util.spi.IAtomicLong;
import com.fenvetra.ee.util.spi.LongHolder;
import com.fenvetra.ee.util.spi.LongReference;
import com.fenvetra.ee.util.spi.Sequence;
import com.fenvetra.ee.util.spi.Timestamp;

import java.util.concurrent.atomic.AtomicLong;

public class AtomicLongImpl implements IAtomicLong, AtomicLongValue, LongHolder, LongReference, Sequence, Timestamp {
    private final AtomicLong value;

    public AtomicLongImpl() {
        this(0L);
    }

    public AtomicLongImpl(long initial) {
        this.value = new AtomicLong(initial);
    }

    public long get() {
        return value.get();
    }

    public void set(long newValue) {
        value.set(newValue);
    }

    public boolean compareAndSet(long expected, long newValue) {
        return value.compareAndSet(expected, newValue);
    }

    public long incrementAndGet() {
        return value.incrementAndGet();
    }

    public long getDuration() {
        return System.currentTimeMillis() - value.get();
    }

    public String toString() {
        return String.valueOf(value.get());
    }
}
