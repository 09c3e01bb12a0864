package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.util.SamplingTarget;
import com.fenvetra.ee.agent.util.ServiceLogger;
import com.fenvetra.util.org.apache.log4j.Level;
import com.fenvetra.util.org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExceptionReporterTest {

    @Test
    void exceptionIsReportedOnlyWhileTheSnapshotSwitchIsOn() {
        com.fenvetra.ee.agent.util.ServiceRegistry registry = com.fenvetra.ee.agent.util.ServiceRegistry.getInstance();
        SamplingTarget target = new SamplingTarget() {
        };
        ExceptionReporter reporter = new ExceptionReporter(new ServiceLogger(Logger.getLogger("app"))) {
            @Override
            protected short checkLogPolicy(CacheKeyPair key, int policy, Level level) {
                return EventListener.RESULT_LOG;
            }
        };
        EventListener listener = new EventListener(null, null);
        listener.start();
        ExecutionDispatcher.depth = 1;
        try {
            registry.enable();
            registry.register(target);
            reporter.handleException("failed", new IllegalStateException(), Level.ERROR);
            assertTrue(ExceptionReporter.isErrorReported());

            ExceptionReporter.clearErrorReported();
            registry.disable();
            reporter.handleException("failed", new IllegalStateException(), Level.ERROR);
            assertFalse(ExceptionReporter.isErrorReported());
        } finally {
            ExecutionDispatcher.depth = 0;
            ExceptionReporter.clearErrorReported();
            listener.shutdown();
            registry.enable();
        }
    }
}
