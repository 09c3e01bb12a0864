package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.services.bciengine.RegisteredInterceptor;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The instrumentation registry of the engine: the interceptor bindings, class interceptor bindings, advices and
 * match keys that the services register, and the methods instrumented so far under their interceptor ids.
 */
public class InstrumentationLookup {

    private final Set<InterceptorBinding> bindings = new CopyOnWriteArraySet<InterceptorBinding>();
    private final Set<ClassInterceptorBinding> classBindings = new CopyOnWriteArraySet<ClassInterceptorBinding>();
    private final Set<MatchKey> matchKeys = new CopyOnWriteArraySet<MatchKey>();
    private final Set<TrackedClassMatcher> trackedClasses = new CopyOnWriteArraySet<TrackedClassMatcher>();
    private final Set<DefaultClassMatcher> defaultClasses = new CopyOnWriteArraySet<DefaultClassMatcher>();
    private final Map<Integer, RegisteredInterceptor> instrumentedMethods = new ConcurrentHashMap<Integer, RegisteredInterceptor>();
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final AtomicInteger version = new AtomicInteger();

    public void addBinding(InterceptorBinding binding) {
        if (bindings.add(binding)) {
            version.incrementAndGet();
        }
    }

    public void add(InterceptorBinding binding) {
        addBinding(binding);
    }

    public void addRule(InterceptorBinding binding) {
        addBinding(binding);
    }

    public void register(InterceptorBinding binding) {
        addBinding(binding);
    }

    public void addInterceptorBinding(InterceptorBinding binding) {
        addBinding(binding);
    }

    public void addInterceptorBindings(Collection<InterceptorBinding> newBindings) {
        for (InterceptorBinding binding : newBindings) {
            addBinding(binding);
        }
    }

    public void replace(InterceptorBinding binding) {
        bindings.remove(binding);
        bindings.add(binding);
        version.incrementAndGet();
    }

    public void remove(InterceptorBinding binding) {
        if (bindings.remove(binding)) {
            version.incrementAndGet();
        }
    }

    public void removeBinding(Collection<InterceptorBinding> oldBindings) {
        if (bindings.removeAll(oldBindings)) {
            version.incrementAndGet();
        }
    }

    public void removeInterceptorBindings(Collection<InterceptorBinding> oldBindings) {
        removeBinding(oldBindings);
    }

    public Set<InterceptorBinding> getActiveBindings() {
        return Collections.unmodifiableSet(bindings);
    }

    public Set<InterceptorBinding> getBindings() {
        return getActiveBindings();
    }

    public void addBinding(ClassInterceptorBinding binding) {
        if (classBindings.add(binding)) {
            version.incrementAndGet();
        }
    }

    public void addClassBinding(ClassInterceptorBinding binding) {
        addBinding(binding);
    }

    public void removeBinding(ClassInterceptorBinding binding) {
        if (classBindings.remove(binding)) {
            version.incrementAndGet();
        }
    }

    public Set<ClassInterceptorBinding> getClassBindings() {
        return Collections.unmodifiableSet(classBindings);
    }

    public void addRegistration(ClassInterceptorRegistration registration) {
        addBinding(registration);
    }

    public void addMatchKey(MatchKey key) {
        matchKeys.add(key);
    }

    public void add(MatchKey key) {
        addMatchKey(key);
    }

    public void register(MatchKey key) {
        addMatchKey(key);
    }

    public void addMatchKeys(Collection<MatchKey> keys) {
        matchKeys.addAll(keys);
    }

    public void removeMatchKey(MatchKey key) {
        matchKeys.remove(key);
    }

    public void removeMatchKeys(Collection<MatchKey> keys) {
        matchKeys.removeAll(keys);
    }

    public void addTrackedClass(TrackedClassMatcher matcher) {
        trackedClasses.add(matcher);
    }

    public void addDefaultClass(DefaultClassMatcher matcher) {
        defaultClasses.add(matcher);
    }

    /**
     * Tells whether the class, in slash separated form, is one that a match key, a tracked or a default class
     * matcher names, so that the engine looks at it.
     */
    public boolean matches(String className, ClassLoader loader) {
        String internalName = className.replace('.', '/');
        for (MatchKey key : matchKeys) {
            if (key.getMatcher().matchString(internalName)) {
                return true;
            }
        }
        ClassContext context = new ClassContext(loader, internalName);
        for (TrackedClassMatcher matcher : trackedClasses) {
            if (matcher.matches(context)) {
                return true;
            }
        }
        for (DefaultClassMatcher matcher : defaultClasses) {
            if (matcher.matches(context)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Records an instrumented method with the bindings applied to it and returns the id that its instrumented
     * code passes to the interceptors.
     */
    public int registerMethod(String className, String methodName, String descriptor, InterceptorBinding[] methodBindings) {
        int id = nextId.getAndIncrement();
        instrumentedMethods.put(id, new RegisteredInterceptor(id, className, methodName, descriptor, methodBindings));
        return id;
    }

    public RegisteredInterceptor getInterceptor(int id) {
        return instrumentedMethods.get(id);
    }

    public RegisteredInterceptor get(int id) {
        return getInterceptor(id);
    }

    /**
     * The interceptors bound to the instrumented method of the given id; none when the id is unknown.
     */
    public RegisteredInterceptor getMethodInterceptors(int id) {
        RegisteredInterceptor entry = getInterceptor(id);
        return entry != null ? entry : new RegisteredInterceptor(id, null, null, null, new InterceptorBinding[0]);
    }

    public RegisteredInterceptor getForInterceptorId(int id) {
        return getMethodInterceptors(id);
    }

    public RegisteredInterceptor getMethodConfig(int id) {
        return getMethodInterceptors(id);
    }

    public RegisteredInterceptor getInterceptorSet(int id) {
        return getInterceptor(id);
    }

    public RegisteredInterceptor lookup(int id) {
        return getInterceptor(id);
    }

    public RegisteredInterceptor getMethodInstrumentation(int id) {
        return getInterceptor(id);
    }

    public RegisteredInterceptor findMatches(int id) {
        return getInterceptor(id);
    }

    public RegisteredInterceptor getInterceptorInfo(int id) {
        return getInterceptor(id);
    }

    /**
     * Makes the instrumented methods of the class, in slash separated form, dispatch to the new binding where
     * they dispatched to the old one.
     */
    protected void replaceBinding(String className, InterceptorBinding oldBinding, InterceptorBinding newBinding) {
        for (RegisteredInterceptor entry : instrumentedMethods.values()) {
            if (entry.getClassName().equals(className)) {
                InterceptorBinding[] methodBindings = entry.getBindings();
                for (int i = 0; i < methodBindings.length; i++) {
                    if (methodBindings[i].equals(oldBinding)) {
                        methodBindings[i] = newBinding;
                    }
                }
            }
        }
    }
}
