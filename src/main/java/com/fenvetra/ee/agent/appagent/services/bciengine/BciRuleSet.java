package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A named set of interceptor bindings that a service installs together.
 */
public class BciRuleSet {

    private final String name;
    private final Set<InterceptorBinding> bindings;

    public BciRuleSet(String name, Set<InterceptorBinding> bindings) {
        this.name = name;
        this.bindings = Collections.unmodifiableSet(new LinkedHashSet<InterceptorBinding>(bindings));
    }

    public Set<InterceptorBinding> getBindings() {
        return bindings;
    }

    @Override
    public String toString() {
        return name + bindings;
    }
}
