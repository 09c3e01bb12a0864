package com.fenvetra.ee.util.spi;

public interface LongReference extends IAtomicLong {
}
