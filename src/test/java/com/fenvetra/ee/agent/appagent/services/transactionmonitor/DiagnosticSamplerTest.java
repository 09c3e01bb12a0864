package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.util.spi.Scheduler;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DiagnosticSamplerTest {

    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> null);
    }

    @Test
    void lookupsOfUnknownKeysStopQueueingOnceTheThresholdIsReached() {
        DiagnosticSampler sampler = new DiagnosticSampler(stub(IConfigManager.class), stub(Scheduler.class), null, null);
        sampler.setThreshold(3);

        for (int i = 0; i < 10; i++) {
            sampler.getThreadId("task-" + i);
        }

        assertTrue(DiagnosticSampler.isThrottled(sampler));
        assertEquals(2, DiagnosticSampler.getPendingQueue(sampler).size());
        assertEquals(8, DiagnosticSampler.getSkippedCount(sampler));
    }
}
