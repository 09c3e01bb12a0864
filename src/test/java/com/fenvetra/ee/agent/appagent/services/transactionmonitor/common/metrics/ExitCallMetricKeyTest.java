package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import org.junit.jupiter.api.Test;

import java.util.Collections;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ExitCallMetricKeyTest {

    private static ExitCallMetricKey key(String serviceName) {
        return new ExitCallMetricKey(3L, BTPerformanceCounterType.CALLS_PER_MIN, Collections.emptyList(),
                TransactionExitPointType.JDBC, serviceName, "query", false, null);
    }

    @Test
    void keysOfTheSameServiceNameAreEqual() {
        ExitCallMetricKey first = key("orders-db");
        ExitCallMetricKey second = key(new StringBuilder("orders").append("-db").toString());

        assertEquals(first.hashCode(), second.hashCode());
        assertEquals(first, second);
    }
}
