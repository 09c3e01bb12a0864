package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernelSpi;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BootstrapStatistics;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.util.logging.AgentLogger;

import java.lang.instrument.ClassFileTransformer;

/**
 * What the class transformer needs of the instrumentation service that runs it.
 */
public interface BciEngineService extends InstrumentationContext {

    byte[] transform(AgentCounters transformer, ClassLoader loader, String className, Class<?> classBeingRedefined,
                     byte[] classfileBuffer);

    boolean needsClassDetails(String className);

    boolean isExcludedClass(String className);

    boolean isExcludedLoader(ClassLoader loader);

    boolean isPassiveMode();

    BootstrapStatistics getInfoProvider();

    AgentLogger getLogger();

    AgentKernelSpi getAgentContext();

    BootstrapClassCache getContextService();

    Object getClassDescriptorCache();

    ClassFileTransformer getTransformer();

    /**
     * The registry that the transformer takes the bindings of a class from.
     */
    AgentContext getInstrumentationRules();

    void enableTracing();

    void disableTracing();
}
