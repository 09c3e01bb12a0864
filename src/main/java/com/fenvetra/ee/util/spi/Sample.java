package com.fenvetra.ee.util.spi;

public interface Sample extends BlockTimeSample {
    long getTimestamp();
}
