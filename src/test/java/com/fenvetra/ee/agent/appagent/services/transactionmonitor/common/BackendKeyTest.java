package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import org.junit.jupiter.api.Test;

import java.util.Collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

class BackendKeyTest {

    private static BackendKey keyFor(String identifier) {
        return new BackendKey(new ExitCallInfo(TransactionExitPointType.CUSTOM_ASYNC,
                Collections.singletonMap("identifier", identifier)));
    }

    @Test
    void aKeyWithoutNamesOrIdsMatchesOnlyTheSameBackend() {
        BackendKey backend = new BackendKey();
        backend.setBackendId("42");

        assertNotEquals(keyFor("orders"), keyFor("invoices"));
        assertNotEquals(keyFor("orders"), backend);
        assertNotEquals(new BackendKey(), backend);
        assertEquals(keyFor("orders"), keyFor("orders"));
    }
}
