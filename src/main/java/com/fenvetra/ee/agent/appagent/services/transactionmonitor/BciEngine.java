package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorRegistry;

/**
 * The instrumentation engine as seen from the transaction monitor: the registry
 * of the interceptors the engine bound to instrumented methods.
 */
public class BciEngine {

    public InterceptorRegistry getRegistry() {
        InstrumentationContext context = TransactionMonitorService.getTransactionMonitor().getInstrumentationContext();
        if (context == null) {
            throw new IllegalStateException("The instrumentation engine has not been started");
        }
        return context.getInterceptorRegistry();
    }

    public InterceptorRegistry getInterceptorManager() {
        return getRegistry();
    }

    public InterceptorRegistry getInterceptorRegistry() {
        return getRegistry();
    }

    public InterceptorRegistry getRuleRegistry() {
        return getRegistry();
    }

    public InterceptorRegistry getInterceptionContextRegistry() {
        return getRegistry();
    }
}
