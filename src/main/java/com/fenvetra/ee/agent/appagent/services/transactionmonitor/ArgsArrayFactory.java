package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * Gives each thread its own one-element argument array for reflective calls that take a list.
 */
public class ArgsArrayFactory extends ThreadLocal<Object[]> {
    @Override
    protected Object[] initialValue() {
        return new Object[1];
    }
}
