package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import org.junit.jupiter.api.Test;

import java.util.HashSet;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SnapshotTriggerTest {

    @Test
    void equalTriggersShareOneHashKey() {
        BusinessTransaction2 transaction = new BusinessTransaction2(1L, TransactionEntryPointType.SERVLET, "/checkout");
        SnapshotTrigger first = new SnapshotTrigger(SnapshotPolicy.SLOW_DIAGNOSTIC_SESSION, transaction, false, "a");
        SnapshotTrigger second = new SnapshotTrigger(SnapshotPolicy.SLOW_DIAGNOSTIC_SESSION, transaction, false, "b");
        second.setMaxCalls(5);
        second.setWindowMillis(60000);

        Set<SnapshotTrigger> triggers = new HashSet<SnapshotTrigger>();
        triggers.add(first);
        assertEquals(first, second);
        assertTrue(triggers.contains(second));
    }
}
