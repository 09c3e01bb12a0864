package com.fenvetra.ee.util.spi;

public interface BlockTimeSample {
    void setTimes(long blockedTime, long waitedTime, long cpuTime);
}
