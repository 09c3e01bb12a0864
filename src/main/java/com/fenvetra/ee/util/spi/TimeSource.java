package com.fenvetra.ee.util.spi;

public interface TimeSource {
    long currentTime();

    long getTime();

    long currentTimeNanos();

    void recordBlockWait(long threadId, BlockTimeSample sample);

    void recordBlockWaitCpu(long threadId, BlockTimeSample sample);

    /**
     * Records the blocked and waited times of the calling thread.
     */
    default void sample(BlockTimeSample sample) {
        recordBlockWait(Thread.currentThread().getId(), sample);
    }
}
