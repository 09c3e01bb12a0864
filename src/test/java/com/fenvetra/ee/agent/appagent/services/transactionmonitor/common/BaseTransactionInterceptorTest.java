package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.boot.hotspot.BootHotspotData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.PojoEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EumRecorder;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BaseTransactionInterceptorTest {

    @Test
    void aRequestedSnapshotWithoutACandidateFinishesItsTransaction() throws Exception {
        TransactionMonitor monitor = TransactionMonitorService.getTransactionMonitor();
        TransactionContext2 transaction = new TransactionContext2(
                new BusinessTransaction2(7L, TransactionEntryPointType.POJO, "placeOrder"));
        transaction.setSnapshotRequested(true);
        EumRecorder recorder = new EumRecorder("request-1");
        transaction.setEumContext(recorder);
        Field demarcator = TransactionMonitorService.class.getDeclaredField("demarcator");
        demarcator.setAccessible(true);
        Object saved = demarcator.get(null);
        BootHotspotData[] hotspots = BootHotspotData.hotspots;
        ThreadLocal hotspotThreadLocal = BootHotspotData.hotspotThreadLocal;
        demarcator.set(null, Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { TransactionManager.class, DemarcationSink.class },
                (proxy, method, args) -> method.getReturnType().isInstance(proxy) ? proxy
                        : method.getReturnType() == boolean.class ? Boolean.FALSE : null));
        monitor.setCurrentTransaction(transaction);
        try {
            new PojoEntryPointInterceptor().endTransaction(Byte.valueOf(BaseTransactionInterceptor.FLAG_ENTRY_CONTEXT),
                    this, "OrderService", "placeOrder", new Object[0], null, null, 0);
        } finally {
            monitor.setCurrentTransaction(null);
            demarcator.set(null, saved);
            BootHotspotData.setHotspotArray(hotspots);
            BootHotspotData.setHotspotThreadLocal(hotspotThreadLocal);
        }

        assertTrue(transaction.isClosed());
        assertTrue(recorder.isSnapshotComplete());
        assertFalse(transaction.isActive());
    }
}
