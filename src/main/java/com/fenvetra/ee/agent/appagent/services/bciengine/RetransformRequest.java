package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A request to retransform classes for a set of bindings, which is told of the classes retransformed for it.
 */
public class RetransformRequest {

    private final Set<InterceptorBinding> bindings;
    private final Set<Class<?>> retransformed = ConcurrentHashMap.newKeySet();

    public RetransformRequest(Set<InterceptorBinding> bindings) {
        this.bindings = bindings == null ? Collections.<InterceptorBinding>emptySet() : bindings;
    }

    public void onClassRetransformed(Class<?> clazz) {
        retransformed.add(clazz);
    }

    public void onRetransformed(Class<?> clazz) {
        onClassRetransformed(clazz);
    }

    public void onRetransformed(Class<?>[] classes) {
        for (Class<?> clazz : classes) {
            onClassRetransformed(clazz);
        }
    }

    public void onClassesRetransformed(Class<?>[] classes) {
        onRetransformed(classes);
    }
}
