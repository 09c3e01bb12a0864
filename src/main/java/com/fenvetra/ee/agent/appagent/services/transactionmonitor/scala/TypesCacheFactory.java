package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

/**
 * Per-thread parameter-type buffer of the single-argument reflective calls of the Akka 2.2 protocol decorator.
 */
final class TypesCacheFactory extends ThreadLocal<Class<?>[]> {
    @Override
    protected Class<?>[] initialValue() {
        return new Class<?>[1];
    }
}
