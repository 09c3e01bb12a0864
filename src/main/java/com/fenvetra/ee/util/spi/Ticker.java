package com.fenvetra.ee.util.spi;

public interface Ticker {
    long tick();
}
