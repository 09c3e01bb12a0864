package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * Per thread, whether an incoming Thrift message carries a correlation field whose value has not
 * been read from the response buffer yet.
 */
public class ThriftCorrelationState {
    private final ThreadLocal<Boolean> pending = new ThreadLocal<Boolean>();

    public ThriftCorrelationState(Object owner) {
    }

    public boolean isCorrelationPending() {
        return Boolean.TRUE.equals(pending.get());
    }

    public void reset() {
        pending.set(Boolean.TRUE);
    }

    public void markCorrelated() {
        pending.remove();
    }
}
