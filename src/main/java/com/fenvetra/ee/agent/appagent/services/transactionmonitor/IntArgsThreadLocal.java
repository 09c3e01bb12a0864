package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * Gives each thread of the CQL remoting correlation interceptor the one-element argument array of its reflective int reads.
 */
public class IntArgsThreadLocal extends ThreadLocal<Object[]> {
    @Override
    protected Object[] initialValue() {
        return new Object[1];
    }
}
