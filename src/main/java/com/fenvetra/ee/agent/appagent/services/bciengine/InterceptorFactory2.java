package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.asm501.BciClassTransformer;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm501.ClassDescriptorCache;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.util.AgentLogFile;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;

/**
 * Creates the parts of the engine and the descriptions of its interceptors.
 */
public final class InterceptorFactory2 {

    private InterceptorFactory2() {
    }

    public static InterceptorInfo createInfo(AbstractBciInterceptor interceptor) {
        return new InterceptorInfo(interceptor.getInterceptorId(), interceptor.getName(), interceptor.getDescription(),
                interceptor.getPriority());
    }

    public static InterceptorInfo create(BaseInterceptor interceptor) {
        return createInfo(interceptor);
    }

    /**
     * Creates the class transformer that instruments the classes through the given context.
     */
    public static AgentCounters create(AgentContext context, BciEngineService service) {
        return new BciClassTransformer(context, service);
    }

    /**
     * Returns the class descriptor cache of the engine, through which advices resolve classes.
     */
    public static ClassLoadingBridge create(InstrumentationContext context) {
        return ClassDescriptorCache.getInstance(context);
    }

    public static ServiceInterceptor create(BciEngineService service) {
        return new ServiceInterceptor(service);
    }

    public static AgentRuntimeSettings create(Instrumentation instrumentation, ClassFileTransformer transformer,
                                              AgentLogFile logFile, InstrumentationContext service) {
        return new AgentRuntimeSettings(instrumentation, transformer, logFile, service);
    }
}
