package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * A flag of the current thread, set and cleared around the calls that an interceptor follows.
 */
public class ThreadFlag {
    private final ThreadLocal<Boolean> flag = new ThreadLocal<Boolean>();
    private final Boolean initial;

    public ThreadFlag(Boolean initial) {
        this.initial = initial;
    }

    public boolean isSet() {
        Boolean value = flag.get();
        if (value == null) {
            value = initial;
        }
        return value != null && value.booleanValue();
    }

    public void set() {
        flag.set(Boolean.TRUE);
    }

    public void clear() {
        flag.remove();
    }
}
