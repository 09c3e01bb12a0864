package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorRegistry;

/**
 * The interceptors and instrumented methods known to the transaction
 * monitor, as the instrumentation engine registered them.
 */
public class InstrumentationManager {
    private final BciEngine engine = new BciEngine();

    public InterceptorRegistry getInterceptorRegistry() {
        return engine.getRegistry();
    }

    public InterceptorRegistry getMethodStore() {
        return engine.getRegistry();
    }
}
