package com.fenvetra.ee.util.javaspecific;

import com.fenvetra.ee.util.spi.BooleanFlag;

import java.util.concurrent.atomic.AtomicBoolean;

public class BooleanFlagState implements BooleanFlag {
    private final AtomicBoolean value;

    public BooleanFlagState() {
        this(false);
    }

    public BooleanFlagState(boolean initial) {
        this.value = new AtomicBoolean(initial);
    }

    public boolean isSet() {
        return value.get();
    }

    public boolean get() {
        return value.get();
    }

    public void set(boolean newValue) {
        value.set(newValue);
    }

    public boolean getValue() {
        return value.get();
    }

    public void setValue(boolean newValue) {
        value.set(newValue);
    }

    public String toString() {
        return String.valueOf(value.get());
    }
}
