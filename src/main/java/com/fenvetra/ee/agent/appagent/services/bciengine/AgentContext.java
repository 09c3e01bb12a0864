package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchKey;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformRule;
import com.fenvetra.ee.agent.util.AgentLogFile;
import com.fenvetra.ee.agent.util.AgentLogger;
import com.fenvetra.ee.agent.util.DiagnosticLogger;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registry of the instrumentation service as the class transformer uses it: it picks the bindings that
 * apply to a class, leaves out the interceptors that are switched off, and keeps the engine's logs.
 */
public class AgentContext extends InterceptorRegistry {

    private static final Logger log = Logger.getLogger(AgentContext.class);

    private final FileLogSink sink;
    private final AgentLogFile logFile;
    private final AgentLogger logger = new AgentLogger(log);
    private final DiagnosticLogger diagnosticLogger = new DiagnosticLogger(log);
    private volatile InstrumentationContext service;
    private volatile Set<String> disabledInterceptors = Collections.emptySet();
    private volatile boolean debugMode;
    private volatile boolean enabled = true;
    private final Set<String> abandonedClasses = ConcurrentHashMap.newKeySet();

    public AgentContext(FileLogSink sink, AgentLogFile logFile) {
        this.sink = sink;
        this.logFile = logFile;
    }

    public void setService(InstrumentationContext service) {
        this.service = service;
    }

    public AgentLogger getLogger() {
        return logger;
    }

    public DiagnosticLogger getDiagnosticLogger() {
        return diagnosticLogger;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isDisabled() {
        return !enabled;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    /**
     * Switches off the interceptors of the given names, or of the given class names.
     */
    public void setNames(List<String> interceptorNames) {
        Set<String> names = new HashSet<String>();
        if (interceptorNames != null) {
            for (String name : interceptorNames) {
                names.add(name.trim());
            }
        }
        disabledInterceptors = names;
    }

    private boolean isSwitchedOff(InterceptorBinding binding) {
        Set<String> names = disabledInterceptors;
        if (names.isEmpty() || binding.getInterceptorClass() == null) {
            return false;
        }
        String className = binding.getInterceptorClass().getName();
        return names.contains(className) || names.contains(InterceptorClassRegistryBoot.getInterceptorName(binding.getInterceptorClass()));
    }

    /**
     * Returns the names of the instrumented classes that the interceptors of the given names apply to.
     */
    public String[] resolveNames(List<String> interceptorNames) {
        Set<String> names = new HashSet<String>(interceptorNames);
        Set<String> classNames = new LinkedHashSet<String>();
        for (InterceptorBinding binding : getBindings()) {
            if (binding.getInterceptorClass() == null) {
                continue;
            }
            String className = binding.getInterceptorClass().getName();
            String interceptorName = InterceptorClassRegistryBoot.getInterceptorName(binding.getInterceptorClass());
            if (names.contains(className) || names.contains(interceptorName)) {
                for (String recorded : binding.getRecordedNames()) {
                    classNames.add(recorded.replace('/', '.'));
                }
                if (binding.getClassName() != null) {
                    classNames.add(binding.getClassName().replace('/', '.'));
                }
            }
        }
        return classNames.toArray(new String[classNames.size()]);
    }

    /**
     * Leaves the class out of any later transformation: its instrumentation failed.
     */
    public void abandonClass(ClassContext classContext, byte[] classBytes) {
        abandonedClasses.add(abandonKey(classContext.getClassName(), classContext.getClassLoader()));
        log.warn(classContext.getClassName() + " (" + (classBytes == null ? 0 : classBytes.length)
                + " bytes) is no longer instrumented");
    }

    private static String abandonKey(String className, ClassLoader loader) {
        return className.replace('.', '/') + '@' + (loader == null ? 0 : System.identityHashCode(loader));
    }

    public boolean isExcluded(String className, ClassLoader loader) {
        if (abandonedClasses.contains(abandonKey(className, loader))) {
            return true;
        }
        InstrumentationContext current = service;
        return current != null && current.matchesScope(className, loader);
    }

    /**
     * Returns the bindings whose class matcher matches the class.
     */
    public InterceptorBinding[] getInterceptorBindings(ClassContext classContext) {
        List<InterceptorBinding> result = new ArrayList<InterceptorBinding>();
        for (InterceptorBinding binding : getBindings()) {
            TransformRule rule = binding.getRule();
            if (isSwitchedOff(binding)) {
                continue;
            }
            if (rule.getMatcher() == null || rule.getMatcher().evaluate(classContext)) {
                result.add(binding);
            }
        }
        if (debugMode && !result.isEmpty()) {
            sink.write(classContext.getClassName() + ": " + result);
        }
        return result.toArray(new InterceptorBinding[result.size()]);
    }

    /**
     * Keeps those of the bindings whose class filter accepts the class, now that its bytes are known.
     */
    public InterceptorBinding[] refineInterceptorBindings(ClassContext classContext, ClassContext2 classContext2,
                                                          InterceptorBinding[] bindings) {
        List<InterceptorBinding> result = new ArrayList<InterceptorBinding>(bindings.length);
        for (InterceptorBinding binding : bindings) {
            TransformRule rule = binding.getRule();
            if (rule.getScope() == null || rule.getScope().evaluate(classContext, classContext2)) {
                result.add(binding);
            }
        }
        return result.toArray(new InterceptorBinding[result.size()]);
    }

    public ClassInterceptorBinding[] getClassInterceptorBindings(ClassContext classContext) {
        Set<ClassInterceptorBinding> bindings = getClassBindings();
        return bindings.toArray(new ClassInterceptorBinding[bindings.size()]);
    }

    public void addMatch(MatchKey key) {
        addMatchKey(key);
    }

    public void addMatch(MatchRule rule) {
        if (rule.getClassMatch() != null) {
            addMatchKey(new MatchKey(rule.getClassMatch()));
        }
    }

    /**
     * Records that the class is instrumented for the new bindings of the pairs (old, new) as it was for the old
     * ones: the instrumented methods of the class now dispatch to the new bindings.
     */
    public void registerRules(Class<?> clazz, List<InterceptorBinding[]> pairs) {
        String className = clazz.getName().replace('.', '/');
        for (InterceptorBinding[] pair : pairs) {
            replaceBinding(className, pair[0], pair[1]);
            if (debugMode) {
                sink.write(className + ": " + pair[0] + " -> " + pair[1]);
            }
        }
    }
}
