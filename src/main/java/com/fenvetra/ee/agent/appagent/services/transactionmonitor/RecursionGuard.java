package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * Per thread, whether the correlation header of the message being written was handled already:
 * reset when a new message begins, set once the header call has been handled, so that each
 * message gets its header once.
 */
public class RecursionGuard {
    private final ThreadLocal<Boolean> handled = new ThreadLocal<Boolean>();

    public RecursionGuard(Object owner) {
    }

    public boolean isActive() {
        return Boolean.TRUE.equals(handled.get());
    }

    public void reset() {
        handled.remove();
    }

    public void release() {
        handled.set(Boolean.TRUE);
    }
}
