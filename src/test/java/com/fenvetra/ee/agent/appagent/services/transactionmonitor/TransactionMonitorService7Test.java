package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.Scheduler;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TransactionMonitorService7Test {

    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type, List<Object[]> calls) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            if (calls != null && args != null && args.length == 4) {
                calls.add(args);
            }
            return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        });
    }

    @Test
    void reporterRunsEveryGivenNumberOfSeconds() {
        List<Object[]> calls = new ArrayList<Object[]>();
        new TransactionMonitorService7(stub(Scheduler.class, calls), 30, null, stub(IConfigManager.class, null), null, null);

        Object[] report = calls.get(calls.size() - 1);
        assertEquals(30000L, ((AgentTimeUnit) report[3]).toTimeUnit().toMillis((Long) report[2]));
    }
}
