package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

/**
 * Per-thread parameter-type buffer of the reflective callback interceptor.
 */
final class ClassArrayThreadLocal extends ThreadLocal<Class<?>[]> {
    @Override
    protected Class<?>[] initialValue() {
        return new Class<?>[1];
    }
}
