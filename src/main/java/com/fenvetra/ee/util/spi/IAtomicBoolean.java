package com.fenvetra.ee.util.spi;

public interface IAtomicBoolean {
    boolean get();

    void set(boolean value);

    boolean compareAndSet(boolean expected, boolean value);
}
