package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernelSpi;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformRule;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The engine's access to the JVM's instrumentation: it hands the class transformer to the JVM and retransforms
 * the loaded classes that changed rules apply to.
 */
public class InstrumentationFacade {

    private static final Logger logger = Logger.getLogger(InstrumentationFacade.class);

    private final AgentKernelSpi kernel;
    private final Instrumentation instrumentation;
    private final InstrumentationContext service;
    private volatile ClassFileTransformer transformer;
    private volatile ConfigData config;

    public InstrumentationFacade(AgentKernelSpi kernel, ClassFileTransformer transformer, Instrumentation instrumentation,
                                 InstrumentationContext service) {
        this.kernel = kernel;
        this.instrumentation = instrumentation;
        this.service = service;
        if (transformer != null) {
            registerTransformer(transformer);
        }
    }

    public void setConfig(ConfigData config) {
        this.config = config;
    }

    /**
     * Hands the transformer to the JVM, able to retransform classes where the JVM supports it.
     */
    public synchronized void registerTransformer(ClassFileTransformer classFileTransformer) {
        if (instrumentation == null || classFileTransformer == null) {
            return;
        }
        if (transformer != null) {
            instrumentation.removeTransformer(transformer);
        }
        instrumentation.addTransformer(classFileTransformer, instrumentation.isRetransformClassesSupported());
        transformer = classFileTransformer;
        logger.info(classFileTransformer.getClass().getName() + " registered for " + kernel);
    }

    public boolean isAvailable() {
        return instrumentation != null && transformer != null && instrumentation.isRetransformClassesSupported();
    }

    public boolean retransformClasses(RetransformRequest request, Class<?>... classes) throws BciEngineException2 {
        if (!isAvailable()) {
            return false;
        }
        List<Class<?>> modifiable = new ArrayList<Class<?>>();
        for (Class<?> clazz : classes) {
            if (instrumentation.isModifiableClass(clazz)) {
                modifiable.add(clazz);
            }
        }
        if (modifiable.isEmpty()) {
            return false;
        }
        Class<?>[] targets = modifiable.toArray(new Class<?>[modifiable.size()]);
        try {
            instrumentation.retransformClasses(targets);
        } catch (UnmodifiableClassException e) {
            throw new BciEngineException2(e.getMessage(), e);
        } catch (RuntimeException e) {
            throw new BciEngineException2(e.getMessage(), e);
        }
        if (request != null) {
            request.onRetransformed(targets);
        }
        return true;
    }

    public boolean retransformClassNames(RetransformRequest request, String... classNames) throws BciEngineException2 {
        if (!isAvailable()) {
            return false;
        }
        Set<String> names = new HashSet<String>();
        for (String name : classNames) {
            names.add(name.replace('/', '.'));
        }
        List<Class<?>> classes = new ArrayList<Class<?>>();
        for (Class<?> clazz : instrumentation.getAllLoadedClasses()) {
            if (names.contains(clazz.getName())) {
                classes.add(clazz);
            }
        }
        return retransformClasses(request, classes.toArray(new Class<?>[classes.size()]));
    }

    /**
     * Adds and removes the bindings and retransforms the loaded classes they apply to.
     */
    public boolean retransformClassSets(RetransformRequest request, Set<InterceptorBinding> added,
                                        Set<InterceptorBinding> removed, boolean register) throws BciEngineException2 {
        if (register) {
            for (InterceptorBinding binding : removed) {
                service.getRuleRegistry().remove(binding);
            }
            for (InterceptorBinding binding : added) {
                service.getRuleRegistry().add(binding);
            }
        }
        if (!isAvailable()) {
            return false;
        }
        Set<InterceptorBinding> changed = new HashSet<InterceptorBinding>(added);
        changed.addAll(removed);
        List<Class<?>> classes = new ArrayList<Class<?>>();
        for (Class<?> clazz : instrumentation.getAllLoadedClasses()) {
            if (instrumentation.isModifiableClass(clazz) && appliesTo(changed, clazz)) {
                classes.add(clazz);
            }
        }
        return retransformClasses(request, classes.toArray(new Class<?>[classes.size()]));
    }

    private boolean appliesTo(Set<InterceptorBinding> bindings, Class<?> clazz) {
        ClassContext context = new ClassContext(clazz.getClassLoader(), clazz.getName().replace('.', '/'));
        ClassContext2 context2 = null;
        for (InterceptorBinding binding : bindings) {
            TransformRule rule = binding.getRule();
            try {
                if (rule.getMatcher() != null && !rule.getMatcher().matches(context)) {
                    continue;
                }
                if (rule.getScope() == null) {
                    return true;
                }
                if (context2 == null) {
                    context2 = new ClassContext2(clazz, true);
                }
                if (rule.getScope().matches(context, context2)) {
                    return true;
                }
            } catch (RuntimeException | LinkageError e) {
                // a class whose hierarchy can't be read is left as it is
            }
        }
        return false;
    }
}
