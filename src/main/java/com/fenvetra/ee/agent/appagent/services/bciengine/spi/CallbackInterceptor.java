package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Scope of the rules whose classes are chosen by a class interceptor callback rather than by the scope itself:
 * it lets every class through, and the engine leaves such rules out of the retransformation of loaded classes.
 */
public class CallbackInterceptor extends ClassFilter {

    public static volatile boolean debug;

    @Override
    public boolean matches(ClassContext cc, ClassContext2 ctx) {
        return true;
    }

    @Override
    public boolean matchesDeep(ClassContext cc, ClassContext2 ctx) {
        return true;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CallbackInterceptor;
    }

    @Override
    public int hashCode() {
        return CallbackInterceptor.class.hashCode();
    }
}
