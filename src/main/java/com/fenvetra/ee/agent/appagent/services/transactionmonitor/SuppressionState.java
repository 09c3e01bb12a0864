package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * Whether error detection is suppressed on the current thread, so that the
 * detector does not act on errors it causes itself.
 */
public class SuppressionState {
    private final ThreadLocal<Boolean> suppressed = new ThreadLocal<Boolean>();

    public boolean isSuppressed() {
        return Boolean.TRUE.equals(suppressed.get());
    }

    public void setSuppressed(boolean value) {
        if (value) {
            suppressed.set(Boolean.TRUE);
        } else {
            suppressed.remove();
        }
    }
}
