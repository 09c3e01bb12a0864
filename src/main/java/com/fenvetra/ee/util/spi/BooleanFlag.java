package com.fenvetra.ee.util.spi;

public interface BooleanFlag {
    boolean isSet();

    boolean get();

    void set(boolean value);

    boolean getValue();

    void setValue(boolean value);

    boolean compareAndSet(boolean expected, boolean value);
}
