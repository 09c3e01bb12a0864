package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentService;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException2;
import com.fenvetra.ee.agent.appagent.services.bciengine.BootstrapClassCache;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorXmlStore;
import com.fenvetra.ee.util.logging.AgentLogger;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * The instrumentation service as the agent's services see it: the registry they add their rules to, the
 * retransformation of loaded classes, and the state of the engine.
 */
public interface InstrumentationContext extends AgentService {

    /**
     * Chooses the class interceptors (advices) applied to a class among those that matched it.
     */
    default AdviceResolver getResolver() {
        return AdviceResolver.DEFAULT;
    }

    InstrumentationLookup getRules();

    InstrumentationLookup getRuleRegistry();

    InterceptorRegistry getInterceptorRegistry();

    InstrumentationLookup getBindingRegistry();

    InstrumentationLookup getRegistry();

    InstrumentationLookup getMatchKeys();

    InstrumentationLookup getBindings();

    InstrumentationLookup getInstrumentationConfig();

    InstrumentationLookup getMatcherLookup();

    InstrumentationLookup getInterceptorLookup();

    InstrumentationLookup getRuleSync();

    InstrumentationContext getFilter();

    boolean matchesScope(String className, ClassLoader loader);

    TransactionMonitorXmlStore getClassMatchNotifier();

    TransactionMonitorXmlStore getListenerRegistry();

    TransactionMonitorXmlStore getServiceChangeNotifier();

    Object getAgentContext();

    Object getContext();

    AgentLogger getLogger();

    Instrumentation getInstrumentation();

    ClassFileTransformer getClassFileTransformer();

    BootstrapStatistics getStatistics();

    ClassLoader getAgentClassFinder();

    BootstrapClassCache getClassLookup();

    ClassInfo getClassInfo(String className);

    ClassInfo getClassMeta(String className);

    Set<Class> getLoadedClasses(String className);

    boolean isExcluded(Class<?> clazz);

    void recordMatches(Class<?> clazz, List<InterceptorBinding[]> pairs);

    void applyRuleChanges(Collection<InterceptorBinding> added, Collection<InterceptorBinding> removed, boolean enabled);

    boolean applyClasses(String[] classNames) throws BciEngineException2;

    boolean instrumentClasses(String[] classNames) throws BciEngineException2;

    boolean reinstrumentClasses(String[] classNames) throws BciEngineException;

    boolean reinstrument(String[] classNames) throws BciEngineException2;

    boolean retransform(String[] classNames) throws BciEngineException2;

    boolean retransformClasses(String[] classNames) throws BciEngineException2;

    void activate();

    boolean isActive();

    boolean isEnabled();

    boolean isRunning();

    boolean isDeferredStart();

    boolean isDiscoveryOnly();

    boolean isDelegationEnabled();

    boolean isRetransformSupported();

    boolean isRetransformEnabled();

    boolean isRetransformAsync();

    int getRetransformBatchSize();

    boolean isLoaderCheckEnabled();

    boolean isLoaderReadinessCheckEnabled();
}
