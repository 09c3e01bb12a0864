package com.fenvetra.ee.util.javaspecific;

import com.fenvetra.ee.util.spi.AtomicFlag;
import com.fenvetra.ee.util.spi.Flag;
import com.fenvetra.ee.util.spi.IAtomicBoolean;

import java.util.concurrent.atomic.AtomicBoolean;

public class AtomicBooleanImpl implements IAtomicBoolean, AtomicFlag, Flag {
    private final AtomicBoolean value;

    public AtomicBooleanImpl() {
        this(false);
    }

    public AtomicBooleanImpl(boolean initial) {
        this.value = new AtomicBoolean(initial);
    }

    public boolean get() {
        return value.get();
    }

    public void set(boolean newValue) {
        value.set(newValue);
    }

    public boolean compareAndSet(boolean expected, boolean newValue) {
        return value.compareAndSet(expected, newValue);
    }

    public String toString() {
        return String.valueOf(value.get());
    }
}
