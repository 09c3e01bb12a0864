package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;

/**
 * A method that the engine instrumented, under the id that its instrumented code passes to the interceptors,
 * with the bindings that apply to it.
 */
public class InterceptorEntry implements BindingSet {

    private final int id;
    private final String className;
    private final String methodName;
    private final String descriptor;
    private final InterceptorBinding[] bindings;

    public InterceptorEntry(int id, String className, String methodName, String descriptor, InterceptorBinding[] bindings) {
        this.id = id;
        this.className = className;
        this.methodName = methodName;
        this.descriptor = descriptor;
        this.bindings = bindings;
    }

    public String getClassName() {
        return className;
    }

    public InterceptorBinding[] getBindings() {
        return bindings;
    }

    public InterceptorBinding[] getInterceptorBindings() {
        return bindings;
    }

    public InterceptorBinding[] getInterceptors() {
        return bindings;
    }

    public InterceptorBinding[] getMatchRules() {
        return bindings;
    }

    /**
     * The bindings of the method as registrations (a binding is the registration of its interceptor).
     */
    public com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorRegistration[] getRegistrations() {
        com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorRegistration[] registrations =
                new com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorRegistration[bindings.length];
        System.arraycopy(bindings, 0, registrations, 0, bindings.length);
        return registrations;
    }

    @Override
    public String toString() {
        return id + ":" + className + '.' + methodName + descriptor;
    }
}
