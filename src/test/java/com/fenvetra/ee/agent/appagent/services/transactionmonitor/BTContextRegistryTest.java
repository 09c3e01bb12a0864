package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BTRequestThresholds;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.SLA;
import org.junit.jupiter.api.Test;

class BTContextRegistryTest {

    @Test
    void thresholdsSentBeforeTheTransactionIsKnownAreAppliedOnceItIsFoundById() {
        BTContextRegistry registry = new BTContextRegistry();
        SLA sla = new SLA();
        BTRequestThresholds thresholds = new BTRequestThresholds();
        registry.registerPendingThresholds(Long.valueOf(42L), sla, thresholds, null, null);
        registry.registerPendingDataGathererIds(Long.valueOf(42L), new long[] {7L});

        BusinessTransaction2 transaction = registry.register("/checkout", TransactionEntryPointType.SERVLET, null,
                null, 1L);
        assertSame(transaction, registry.find("/checkout", TransactionEntryPointType.SERVLET, null));
        assertNull(transaction.getPerformanceManager().getSla());

        transaction.setId(42L);
        assertSame(transaction, registry.getBusinessTransaction(42L));
        assertSame(sla, transaction.getPerformanceManager().getSla());
        assertSame(thresholds, transaction.getPerformanceManager().getRequestThresholds());
        assertArrayEquals(new long[] {7L}, transaction.getDataGathererConfigIds());
        assertNull(registry.find("/checkout", TransactionEntryPointType.POJO, null));
    }
}
