package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.Settings;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.util.javaspecific.CacheMap;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class StallDetectorTest {

    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type, Object answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            Class<?> returnType = method.getReturnType();
            if (returnType.isInstance(answer)) {
                return answer;
            }
            return returnType == boolean.class ? Boolean.TRUE : null;
        });
    }

    @Test
    void observersLearnOfAnAbandonedTransaction() {
        BusinessTransaction2 bt = new BusinessTransaction2(7L, TransactionEntryPointType.SERVLET, "/checkout", null) {
            @Override
            protected Settings createMetricsSettings() {
                return new Settings(Collections.singletonMap("stall-sla-multiplier", "3"));
            }
        };
        TransactionContext2 transaction = new TransactionContext2(bt);
        transaction.setIgnored(true);
        CacheMap<TransactionContext2, ThreadExecutionTimer> tracked = new CacheMap<TransactionContext2, ThreadExecutionTimer>();
        tracked.put(transaction, new ThreadExecutionTimer(Thread.currentThread(), System.currentTimeMillis() - 31 * 60 * 1000L, null));
        StallDetector detector = new StallDetector(tracked, stub(IConfigurationChannel.class, null), stub(ThresholdProvider.class, null),
                stub(SnapshotContext.class, null));
        final List<Object> notified = new ArrayList<Object>();
        detector.addObserver((observable, arg) -> notified.add(arg));

        detector.run();

        assertEquals(Collections.<Object>singletonList(transaction), notified);
    }
}
