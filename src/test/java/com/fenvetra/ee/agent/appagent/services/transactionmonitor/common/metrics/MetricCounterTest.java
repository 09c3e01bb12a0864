package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MetricCounterTest {

    @Test
    void countersWithEqualNamesBuiltApartAreEqual() {
        MetricCounter first = new MetricCounter(InfoPointPerformanceCounterType.CALLS_PER_MIN, "orders", new String("checkout"));
        MetricCounter second = new MetricCounter(InfoPointPerformanceCounterType.CALLS_PER_MIN, "orders", new String("checkout"));

        assertEquals(first, second);
    }
}
