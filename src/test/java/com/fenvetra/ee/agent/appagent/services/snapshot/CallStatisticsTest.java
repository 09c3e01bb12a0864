package com.fenvetra.ee.agent.appagent.services.snapshot;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;

class CallStatisticsTest {

    @Test
    void emptyWindowIsNotFlushed() {
        CallStatistics statistics = new CallStatistics(0L);
        statistics.record(50, true);
        statistics.shouldFlush(new CallThresholds(10, 0));

        assertFalse(statistics.shouldFlush(new CallThresholds(10, 0)));
    }
}
