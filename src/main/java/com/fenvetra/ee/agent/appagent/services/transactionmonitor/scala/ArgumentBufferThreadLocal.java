package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

/**
 * Per-thread argument buffer of the reflective callback interceptor.
 */
final class ArgumentBufferThreadLocal extends ThreadLocal<Object[]> {
    @Override
    protected Object[] initialValue() {
        return new Object[1];
    }
}
