package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitorService2;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;

/**
 * Interceptor of the configured methods that return a custom memory structure: registers and tracks the returned
 * structure.
 */
public class MethodInterceptor extends AbstractBciInterceptor {

    private static final int INTERCEPTOR_ID = FastInterceptorClassRegistry.nextInterceptorId();

    @Override
    public int getInterceptorId() {
        return INTERCEPTOR_ID;
    }

    @Override
    public Object intercept(Object invokingObject, String threadCurrentClassName, String threadCurrentMethodName,
            Object[] methodArgs, int indexOfIntro) {
        return null;
    }

    @Override
    public void onComplete(Object invokingObject, Object invokingClassOfMethod, String threadCurrentClassName,
            String threadCurrentMethodName, Object[] methodArgs, Throwable throwableFromMethod,
            Object valueReturnedFromMethod, int indexOfIntro) {
        if (CacheMonitorController.enabled.get() || valueReturnedFromMethod == null || throwableFromMethod != null) {
            return;
        }
        ObjectMonitorService2.getObjectMonitor().getCustomStructureMonitor().getRegistry()
                .register(valueReturnedFromMethod, indexOfIntro);
        ObjectMonitorService2.getMemoryManager().trackObject(valueReturnedFromMethod, indexOfIntro,
                ApplicationDiagnosticDataType.MEMORY);
    }

    @Override
    public String getName() {
        return "MemoryMonitorMethodInterceptor";
    }

    @Override
    public String getDescription() {
        return "Tracks the memory structures that the configured methods return";
    }
}
