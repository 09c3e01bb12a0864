package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;

/**
 * Keeps the end-user monitoring injection out of the requests of business transactions that the controller did not
 * enable for end-user monitoring, as {@link EumSessionTracker} lists them.
 */
public class ServletEumSessionInterceptor extends AbstractBciInterceptor {

    private static final int INTERCEPTOR_ID = FastInterceptorClassRegistry.nextInterceptorId();

    public int getInterceptorId() {
        return INTERCEPTOR_ID;
    }

    public String getName() {
        return "ServletEumSessionInterceptor";
    }

    public String getDescription() {
        return "Turns the end-user monitoring injection off for business transactions not enabled for it";
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return false;
    }

    @Override
    public Object onMethodBegin2(Object invokedObject, String className, String methodName, Object[] paramValues,
            int transformationId) {
        EumConfigManager config = EumConfigManager.getInstance();
        if (!config.isActive()) {
            return null;
        }
        TransactionMonitor monitor = TransactionMonitor.getInstance();
        EumRequestState state = monitor.getEumRequestState();
        if (!state.isContextInitialized() || !state.isInjectionEnabled()) {
            return null;
        }
        TransactionContext2 transaction = monitor.getCurrentTransaction();
        long btId = transaction != null ? transaction.getTransactionId() : -1L;
        if (btId > 0 && !config.getSessionTracker().isTracked(btId)) {
            state.setInjectionEnabled(false);
        }
        return null;
    }
}
