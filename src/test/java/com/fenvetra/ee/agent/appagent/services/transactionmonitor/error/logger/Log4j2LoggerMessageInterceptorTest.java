package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class Log4j2LoggerMessageInterceptorTest {

    @Test
    void aNullMessageIsReadAsTheLoggerPrintsIt() {
        Log4j2LoggerMessageInterceptor.setEnabled(false);
        assertEquals("null", new Log4j2LoggerMessageInterceptor().extractMessage(null, "error",
                new Object[] { null }, 0));
    }
}
