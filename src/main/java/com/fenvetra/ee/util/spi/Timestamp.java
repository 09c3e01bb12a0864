package com.fenvetra.ee.util.spi;

public interface Timestamp extends IAtomicLong {
    long getDuration();
}
