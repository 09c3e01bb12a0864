package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.ErrorLogRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.ErrorRecord;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ADThrowable;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.lang.reflect.Field;

import static org.junit.jupiter.api.Assertions.assertEquals;

class StackTraceErrorEntryTest {

    private static Object classNameOf(ADThrowable throwable) throws ReflectiveOperationException {
        Field className = ADThrowable.class.getDeclaredField("className");
        className.setAccessible(true);
        return className.get(throwable);
    }

    @Test
    void eachThrowableOfTheChainKeepsItsOwnClassName() throws ReflectiveOperationException {
        IllegalStateException error = new IllegalStateException("save failed", new IOException("disk full"));
        StackTraceErrorEntry entry = new StackTraceErrorEntry(
                new ErrorLogRecord(new ErrorRecord(error, "save failed", "orders")));

        ADThrowable[] throwables = entry.toAdThrowables();

        assertEquals(2, throwables.length);
        assertEquals("java.lang.IllegalStateException", classNameOf(throwables[0]));
        assertEquals("java.io.IOException", classNameOf(throwables[1]));
    }
}
