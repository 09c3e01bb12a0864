package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The classes that the engine instrumented, in dotted form, with the bindings applied to their methods.
 */
public final class InterceptorRegistry2 {

    private static final ConcurrentMap<String, Set<InterceptorBinding>> bindingsByClass =
            new ConcurrentHashMap<String, Set<InterceptorBinding>>();

    private InterceptorRegistry2() {
    }

    public static void register(String className, InterceptorBinding binding) {
        String key = className.replace('/', '.');
        Set<InterceptorBinding> bindings = bindingsByClass.get(key);
        if (bindings == null) {
            bindings = ConcurrentHashMap.newKeySet();
            Set<InterceptorBinding> previous = bindingsByClass.putIfAbsent(key, bindings);
            if (previous != null) {
                bindings = previous;
            }
        }
        bindings.add(binding);
    }

    public static void unregister(String className) {
        bindingsByClass.remove(className.replace('/', '.'));
    }

    public static boolean isRegistered(String className) {
        return bindingsByClass.containsKey(className.replace('/', '.'));
    }

    public static Set<InterceptorBinding> getBindings(String className) {
        Set<InterceptorBinding> bindings = bindingsByClass.get(className.replace('/', '.'));
        return bindings == null ? Collections.<InterceptorBinding>emptySet() : Collections.unmodifiableSet(bindings);
    }

    public static boolean hasInterceptorFor(String className, String interceptorClassName) {
        for (InterceptorBinding binding : getBindings(className)) {
            if (binding.getInterceptorClass() != null
                    && binding.getInterceptorClass().getName().equals(interceptorClassName)) {
                return true;
            }
        }
        return false;
    }
}
