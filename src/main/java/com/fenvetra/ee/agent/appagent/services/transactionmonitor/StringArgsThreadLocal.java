package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * Gives each thread of the CQL remoting correlation interceptor the four-element argument array (position, buffer, offset, length) of its reflective string reads.
 */
public class StringArgsThreadLocal extends ThreadLocal<Object[]> {
    @Override
    protected Object[] initialValue() {
        return new Object[4];
    }
}
