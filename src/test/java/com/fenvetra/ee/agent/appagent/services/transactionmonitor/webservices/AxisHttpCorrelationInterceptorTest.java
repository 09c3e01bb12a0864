package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import org.junit.jupiter.api.Test;

import java.net.URL;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

class AxisHttpCorrelationInterceptorTest {

    @Test
    void outgoingSoapCallInATransactionWritesTheCorrelationHeaderWhenItStarts() throws Exception {
        final TransactionContext2[] headerFor = new TransactionContext2[1];
        AxisHttpCorrelationInterceptor interceptor = new AxisHttpCorrelationInterceptor() {
            @Override
            protected void addCorrelationHeader(Object target, String methodName, String signature, Object[] args,
                    Throwable thrown, Object returnValue, TransactionContext2 context, int flags) {
                super.addCorrelationHeader(target, methodName, signature, args, thrown, returnValue, context, flags);
                headerFor[0] = context;
            }
        };
        TransactionMonitor monitor = TransactionMonitorService.getTransactionMonitor();
        TransactionContext2 transaction = new TransactionContext2(
                new BusinessTransaction2(1L, TransactionEntryPointType.SERVLET, "/checkout"));
        boolean[] enabled = TransactionMonitorService.exitPointEnabled;
        TransactionMonitorService.exitPointEnabled = new boolean[enabled.length];
        TransactionMonitorService.exitPointEnabled[TransactionExitPointType.HTTP.ordinal()] = true;
        monitor.setCurrentTransaction(transaction);
        try {
            Object exitCall = interceptor.onMethodBegin2(null, "HTTPSender", "writeToSocket", new Object[] { null, null,
                    new URL("http://orders.local:8080/axis/Orders"), new StringBuffer(), "orders.local", 8080 }, 0);
            assertNotNull(exitCall);
            assertEquals(transaction, headerFor[0]);
        } finally {
            monitor.clearCurrentTransaction();
            TransactionMonitorService.exitPointEnabled = enabled;
        }
    }
}
