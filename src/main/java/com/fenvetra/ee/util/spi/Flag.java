package com.fenvetra.ee.util.spi;

public interface Flag extends IAtomicBoolean {
}
