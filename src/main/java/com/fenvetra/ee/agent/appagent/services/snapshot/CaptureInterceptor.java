package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;

/**
 * Interceptor of the methods named in the snapshot capture property: a call that takes at least the slow call
 * threshold asks for a snapshot of the transaction it runs in.
 */
public class CaptureInterceptor extends AFastMethodInterceptor {

    public static int guard;

    private static final int INTERCEPTOR_ID = FastInterceptorClassRegistry.nextInterceptorId();

    public String getName() {
        return "CaptureInterceptor";
    }

    public String getDescription() {
        return "Requests a snapshot when a captured method is slow";
    }

    public int getInterceptorId() {
        return INTERCEPTOR_ID;
    }

    public Object onMethodBegin(Object invokedObject, String className, String methodName, Object[] paramValues,
                                int transformationId) {
        return Long.valueOf(System.currentTimeMillis());
    }

    public void onMethodEnd(Object state, Object invokedObject, String className, String methodName,
                            Object[] paramValues, Throwable thrown, Object returnValue, int transformationId) {
        if (!(state instanceof Long)) {
            return;
        }
        long elapsed = System.currentTimeMillis() - ((Long) state).longValue();
        if (elapsed < SnapshotConfig2.slowCallThreshold && thrown == null) {
            return;
        }
        TransactionContext2 transaction = TransactionMonitorService.getTransactionMonitor().getCurrentTransaction();
        if (transaction != null) {
            transaction.setSnapshotRequested(true);
        }
    }
}
