package com.fenvetra.ee.util.spi;

public interface LongHolder extends IAtomicLong {
}
