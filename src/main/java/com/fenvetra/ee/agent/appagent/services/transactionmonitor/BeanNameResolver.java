package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * Looks up the bean path that the bean resolve interceptor recorded for a bean name.
 */
public final class BeanNameResolver {
    private BeanNameResolver() {
    }

    public static String lookupBeanName(String identifier) {
        return SpringBeanResolveInterceptor.lookupBeanName(identifier);
    }
}
