package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;

/**
 * Interceptor of the methods named in the instrumentation configuration file: logs how long each call took.
 */
public class FastInterceptor extends AFastMethodInterceptor {

    private static final int INTERCEPTOR_ID = FastInterceptorClassRegistry.nextInterceptorId();

    public String getName() {
        return "FastInterceptor";
    }

    public String getDescription() {
        return "Times the methods of the instrumentation configuration";
    }

    public int getInterceptorId() {
        return INTERCEPTOR_ID;
    }

    public Object onMethodBegin(Object invokedObject, String className, String methodName, Object[] paramValues,
            int transformationId) {
        return Long.valueOf(System.nanoTime());
    }

    public void onMethodEnd(Object state, Object invokedObject, String className, String methodName,
            Object[] paramValues, Throwable thrown, Object returnValue, int transformationId) {
        InstrumentationConfigLoader.fastPathCount++;
        if (state instanceof Long && InstrumentationConfigLoader.logger.isInfoEnabled()) {
            long micros = (System.nanoTime() - ((Long) state).longValue()) / 1000L;
            InstrumentationConfigLoader.logger.info(className + "." + methodName + " took " + micros + " us"
                    + (thrown != null ? ", threw " + thrown : ""));
        }
    }
}
