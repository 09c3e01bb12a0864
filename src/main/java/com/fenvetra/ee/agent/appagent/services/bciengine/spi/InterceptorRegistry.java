package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.services.bciengine.RegisteredInterceptor;

/**
 * The instrumentation registry under the name its users know it by; the engine's context is one.
 */
public class InterceptorRegistry extends InstrumentationLookup {

    public RegisteredInterceptor getInterceptorEntry(int id) {
        return getInterceptor(id);
    }

    public RegisteredInterceptor getMethod(int id) {
        return getInterceptor(id);
    }
}
