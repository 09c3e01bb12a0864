package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassCandidate;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;

/**
 * A rule that the controller configured for a method: the method's descriptor and the bindings applied to it.
 */
public class MethodRule {

    private final ClassCandidate descriptor;
    private final InterceptorBinding[] bindings;

    public MethodRule(ClassCandidate descriptor, InterceptorBinding[] bindings) {
        this.descriptor = descriptor;
        this.bindings = bindings;
    }

    public ClassCandidate getDescriptor() {
        return descriptor;
    }

    public InterceptorBinding[] getBindings() {
        return bindings;
    }
}
