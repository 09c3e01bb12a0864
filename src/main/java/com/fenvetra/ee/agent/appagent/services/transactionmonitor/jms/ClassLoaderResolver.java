package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

/**
 * The class loader through which a JMS provider object's classes are reached.
 */
final class ClassLoaderResolver {

    private ClassLoaderResolver() {
    }

    static ClassLoader getClassLoader(Object target) {
        ClassLoader loader = target == null ? null : target.getClass().getClassLoader();
        return loader != null ? loader : Thread.currentThread().getContextClassLoader();
    }
}
