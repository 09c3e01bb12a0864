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

    /**
     * The class definition cache of the legacy (ASM 3) transformer.
     */
    default Object getClassDefinitionCache() {
        return com.fenvetra.ee.agent.appagent.services.bciengine.asm331.ClassDefinitionCache.getInstance(this);
    }

    /**
     * Where the original bytes of classes the engine gave up on are kept.
     */
    default AbandonedClassStore getAbandonedClassStore() {
        return AbandonedClassStore.getInstance();
    }

    /**
     * The kernel that agent events about the transformation are sent through.
     */
    default AgentKernelSpi getEventSink() {
        return getAgentContext();
    }

    default boolean isIgnoredLoader(ClassLoader loader) {
        return loader != null && isExcludedLoader(loader);
    }

    /**
     * Whether the class may be retransformed later; classes that are excluded are not.
     */
    default boolean isRetransformable(String className) {
        return className != null && !isExcludedClass(className);
    }

    /**
     * Validation of transformed classes is switched off with the system property
     * fenvetra.bci.validation.disabled.
     */
    default boolean isValidationDisabled() {
        return Boolean.getBoolean("fenvetra.bci.validation.disabled");
    }

    /**
     * Whether the stack of the thread loading the class is logged: the class is listed in the comma separated
     * system property fenvetra.bci.trace.classes.
     */
    default boolean shouldLogStackTrace(String className) {
        String traced = System.getProperty("fenvetra.bci.trace.classes");
        if (traced == null || className == null) {
            return false;
        }
        String dotted = className.replace('/', '.');
        for (String name : traced.split(",")) {
            if (name.trim().equals(dotted)) {
                return true;
            }
        }
        return false;
    }
}
