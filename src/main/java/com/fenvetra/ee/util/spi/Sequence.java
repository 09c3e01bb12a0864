package com.fenvetra.ee.util.spi;

public interface Sequence extends IAtomicLong {
}
