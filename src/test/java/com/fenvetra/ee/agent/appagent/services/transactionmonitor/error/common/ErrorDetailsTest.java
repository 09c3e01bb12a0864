package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import org.junit.jupiter.api.Test;

import java.util.Collections;

import static org.junit.jupiter.api.Assertions.assertTrue;

class ErrorDetailsTest {

    @Test
    void detailsHoldingAnIdHaveIds() {
        ErrorDetails details = new ErrorDetails("NullPointerException", Collections.<String, String>emptyMap(),
                Collections.singleton(42L));
        assertTrue(details.hasIds());
    }
}
