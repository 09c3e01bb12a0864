package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Puts the correlation header on each message of a batch send request, the way a single send
 * request gets it.
 */
public final class SqsMessageRecorder {
    static final String ENTRIES_ACCESSOR = "getEntries";

    private SqsMessageRecorder() {
    }

    public static void record(Logger logger, String correlationHeader, Object batchRequest)
            throws ClassNotFoundException, ReflectionException2 {
        if (batchRequest == null) {
            return;
        }
        Object entries = ReflectionHelper.invokeNoArgMethod(batchRequest, ENTRIES_ACCESSOR);
        if (!(entries instanceof Iterable)) {
            if (logger.isDebugEnabled()) {
                logger.debug("No message entries in " + batchRequest.getClass().getName());
            }
            return;
        }
        for (Object entry : (Iterable<?>) entries) {
            LoggerInjector.attachLogger(logger, correlationHeader, entry);
        }
    }
}
