package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.CounterContext;
import com.fenvetra.ee.util.logging.NamedLogger;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CallCounterTest {

    @Test
    void newEntriesStopAtTheCountersOwnThreshold() {
        CallCounter counter = new CallCounter(new CounterContext(), 2, 0L);
        NamedLogger log = new NamedLogger("CallCounterTest");

        counter.recordEntry("orders", log);
        assertFalse(counter.isOverflowed());
        counter.recordEntry("invoices", log);
        counter.recordEntry("payments", log);

        assertEquals(2, counter.getEntryCounts().size());
        assertTrue(counter.isOverflowed());
    }
}
