package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import org.junit.jupiter.api.Test;

import java.util.HashSet;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CallSignatureTest {

    @Test
    void signaturesThatDifferOnlyInArgumentValuesAreOneKey() {
        CallSignature first = new CallSignature("find", "OrderDao", new Object[] {"orders", 1});
        CallSignature second = new CallSignature("find", "OrderDao", new Object[] {"invoices", 2});
        Set<CallSignature> seen = new HashSet<CallSignature>();
        seen.add(first);

        assertEquals(first, second);
        assertTrue(seen.contains(second));
    }
}
