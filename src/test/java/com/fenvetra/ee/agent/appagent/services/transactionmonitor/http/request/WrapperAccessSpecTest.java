package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WrapperAccessSpecTest {

    public static class Inner {
        private final boolean parsed;

        Inner(boolean parsed) {
            this.parsed = parsed;
        }

        public boolean isParsed() {
            return this.parsed;
        }
    }

    public static class Wrapper {
        private final Inner request;

        Wrapper(Inner request) {
            this.request = request;
        }
    }

    private static final WrapperAccessSpec SPEC = new WrapperAccessSpec(new String[] { "FIELD", "request" },
            new String[] { "METHOD", "isParsed" });

    @Test
    void followsTheChainToTheParsedFlag() throws Exception {
        assertTrue(SPEC.matches(new Wrapper(new Inner(true))));
        assertFalse(SPEC.matches(new Wrapper(new Inner(false))));
    }

    @Test
    void aBrokenChainDoesNotMatch() throws Exception {
        assertFalse(SPEC.matches(new Wrapper(null)));
    }
}
