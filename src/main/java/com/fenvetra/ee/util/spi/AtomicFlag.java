package com.fenvetra.ee.util.spi;

public interface AtomicFlag extends IAtomicBoolean {
}
