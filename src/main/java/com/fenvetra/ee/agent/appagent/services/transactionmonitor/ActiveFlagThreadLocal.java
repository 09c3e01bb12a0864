package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * Whether the current thread is inside a monitored call; false until marked.
 */
public class ActiveFlagThreadLocal extends ThreadLocal<Boolean> {
    @Override
    protected Boolean initialValue() {
        return Boolean.FALSE;
    }
}
