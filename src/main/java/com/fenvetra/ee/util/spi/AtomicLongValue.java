package com.fenvetra.ee.util.spi;

public interface AtomicLongValue extends IAtomicLong {
}
