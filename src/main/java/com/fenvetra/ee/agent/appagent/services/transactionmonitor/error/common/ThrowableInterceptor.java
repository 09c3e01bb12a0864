/*
 * Interceptor that reports exceptions thrown by intercepted methods. It keeps no state at method
 * begin. At method end it acts only when the agent is initialized and enabled and the method
 * threw. It then turns the throwable into an error through ErrorFactory and hands that error to
 * the transaction monitor's error processor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;

public class ThrowableInterceptor extends AbstractBciInterceptor {
    /**
     * The id is the ordinal of this interceptor's entry in the registry's Id enum, so reordering
     * that enum changes it.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.ThrowableInterceptor.ordinal();
    private static final String name = "";
    private static final String description = "";

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        // Must stay true, because reporting happens only in onMethodEnd.
        return true;
    }

    @Override
    public Object onMethodBegin(Object invokedObject, String declaringClassName, String methodName, Object[] params, int enabled) {
        return null;
    }

    @Override
    public void onMethodEnd(Object invokedObject, Object onMethodBeginReturnValue, String declaringClassName, String methodName, Object[] params, Throwable throwable, Object methodInterceptorState, int enabled) {
        if (!TransactionMonitorService.getTransactionMonitor().getAgentState().isInitializedAndAgentEnabled()) {
            return;
        }
        // A normal return passes a null throwable, and then nothing is reported.
        if (throwable != null) {
            TransactionMonitorService.getTransactionMonitor().getErrorProcessor().process(ErrorFactory.create(throwable, null));
        }
    }
}
