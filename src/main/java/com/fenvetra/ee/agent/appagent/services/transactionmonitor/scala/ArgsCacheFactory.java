package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

/**
 * Per-thread argument buffer of the single-argument reflective calls of the Akka 2.2 protocol decorator.
 */
final class ArgsCacheFactory extends ThreadLocal<Object[]> {
    @Override
    protected Object[] initialValue() {
        return new Object[1];
    }
}
