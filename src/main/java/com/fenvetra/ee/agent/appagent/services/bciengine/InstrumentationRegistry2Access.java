package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;

import java.util.Set;

/**
 * Tells the class browser which classes the engine instrumented.
 */
final class InstrumentationRegistry2Access {

    private InstrumentationRegistry2Access() {
    }

    static boolean isRegisteredName(String className) {
        return InterceptorRegistry2.isRegistered(className);
    }

    static Set<InterceptorBinding> getInterceptors(String className) {
        return InterceptorRegistry2.getBindings(className);
    }
}
