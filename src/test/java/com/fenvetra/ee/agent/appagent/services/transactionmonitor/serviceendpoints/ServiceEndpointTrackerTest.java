package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ServiceEndpointTrackerTest {

    @Test
    void endpointsBeyondThePerTypeOrGlobalLimitAreNotTrackedWhileKnownOnesAre() {
        ServiceEndpointTracker tracker = new ServiceEndpointTracker(new ServiceEndpointDiagnostics(null, null, null));
        tracker.setGlobalLimit(3);
        tracker.setPerKeyLimit(2);
        tracker.submit(new ResolvedEntryPoint("/orders", TransactionEntryPointType.SERVLET));
        tracker.submit(new ResolvedEntryPoint("/cart", TransactionEntryPointType.SERVLET));
        tracker.submit(new ResolvedEntryPoint("/admin", TransactionEntryPointType.SERVLET));
        tracker.submit(new ResolvedEntryPoint("OrderService.place", TransactionEntryPointType.POJO));
        tracker.submit(new ResolvedEntryPoint("Billing.charge", TransactionEntryPointType.POJO));

        assertEquals(3, tracker.currentCount());
        assertFalse(tracker.isAllowed(new ResolvedEntryPoint("/admin", TransactionEntryPointType.SERVLET)));
        assertTrue(tracker.isAllowed(new ResolvedEntryPoint("/orders", TransactionEntryPointType.SERVLET)));
        assertFalse(tracker.isAllowed(new ResolvedEntryPoint("Billing.charge", TransactionEntryPointType.POJO)));
    }
}
