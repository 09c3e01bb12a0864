package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ObjectDataTransformer;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CustomExitInterceptorTest {

    @Test
    void correlationValueThatIsAPrimitiveArrayIsReportedAsAnExitCall() {
        final List<Object> exitNames = new ArrayList<Object>();
        TransactionManager recording = (TransactionManager) Proxy.newProxyInstance(TransactionManager.class.getClassLoader(),
                new Class<?>[] { TransactionManager.class }, (proxy, method, args) -> {
                    if (method.getName().equals("beginExternalCall")) {
                        exitNames.add(args[0]);
                    }
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                });
        MethodInvocationDataGathererConfig gatherer = new MethodInvocationDataGathererConfig();
        gatherer.setGathererType("");
        gatherer.setObjectDataTransformer(new ObjectDataTransformer("toString", (String) null));
        ExitCallInfoRegistry.register(41, new ExitCallInfo(gatherer,
                new InterceptorConfig(gatherer, new RuntimeFlags(null, null, String.class, null, null)),
                true, false, null, "orders-queue", null, null));
        TransactionMonitor monitor = TransactionMonitorService.getTransactionMonitor();
        TransactionManager demarcator = TransactionMonitorService.demarcator;
        TransactionMonitorService.demarcator = recording;
        monitor.setCurrentTransaction(new TransactionContext2(
                new BusinessTransaction2(1L, TransactionEntryPointType.SERVLET, "/checkout")));
        try {
            new CustomExitInterceptor().onMethodEnd(null, new byte[] { 1, 2 }, "QueueSender", "send", new Object[0],
                    null, null, 41);
        } finally {
            monitor.clearCurrentTransaction();
            TransactionMonitorService.demarcator = demarcator;
            ExitCallInfoRegistry.clear();
        }

        assertEquals(Collections.singletonList("orders-queue"), exitNames);
    }
}
