package com.fenvetra.ee.util.spi;

public interface Clock {
    long currentTimeMillis();
}
