package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import org.junit.jupiter.api.Test;

import java.util.Collections;

import static org.junit.jupiter.api.Assertions.assertNull;

class RequestPropertyMapTest {

    @Test
    void resetBeforeAnyValueWasReadClearsTheRequest() {
        RequestPropertyMap request = new RequestPropertyMap();
        request.init(Collections.singletonMap("name", "checkout"), new Object(), "Play");

        request.reset();

        assertNull(request.getCachedValue());
    }
}
