package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;

/**
 * The interceptor of a hotspot method's first calls: it makes the snapshot manager's index know the method
 * under its instrumentation id, then records the call like the other hotspot calls.
 */
public class FirstFastInterceptor extends DefaultHotspotInterceptor {

    private static final int INTERCEPTOR_ID = FastInterceptorClassRegistry.nextInterceptorId();

    @Override
    public String getName() {
        return "FirstFastInterceptor";
    }

    @Override
    public int getInterceptorId() {
        return INTERCEPTOR_ID;
    }

    @Override
    public Object onMethodBegin(Object invokedObject, String className, String methodName, Object[] paramValues,
                                int transformationId) {
        SnapshotManager2 manager = TransactionMonitorService.getTransactionMonitor().getSnapshotService().getSnapshotManager();
        if (manager != null && manager.getHotspot(transformationId) == null) {
            manager.onMethodInvoke(className, methodName, -transformationId);
        }
        return super.onMethodBegin(invokedObject, className, methodName, paramValues, transformationId);
    }
}
