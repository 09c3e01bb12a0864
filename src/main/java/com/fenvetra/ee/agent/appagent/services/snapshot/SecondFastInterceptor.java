package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;

/**
 * The interceptor bound to each hotspot method that the registrar instruments: it records the calls in the
 * calling thread's hotspot data and reports the exit of the hotspot to the snapshot manager.
 */
public class SecondFastInterceptor extends DefaultHotspotInterceptor {

    private static final int INTERCEPTOR_ID = FastInterceptorClassRegistry.nextInterceptorId();

    @Override
    public String getName() {
        return "SecondFastInterceptor";
    }

    @Override
    public int getInterceptorId() {
        return INTERCEPTOR_ID;
    }

    @Override
    public void onMethodEnd(Object state, Object invokedObject, String className, String methodName,
                            Object[] paramValues, Throwable thrown, Object returnValue, int transformationId) {
        super.onMethodEnd(state, invokedObject, className, methodName, paramValues, thrown, returnValue, transformationId);
        if (state != null) {
            SnapshotManager2 manager = TransactionMonitorService.getTransactionMonitor().getSnapshotService().getSnapshotManager();
            if (manager != null) {
                manager.processExit(transformationId);
            }
        }
    }
}
