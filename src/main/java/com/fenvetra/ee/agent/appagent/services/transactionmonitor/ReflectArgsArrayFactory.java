package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * Gives each thread its own argument array for reflective calls that take a byte buffer, an offset
 * (always zero) and a length.
 */
public class ReflectArgsArrayFactory extends ThreadLocal<Object[]> {
    @Override
    protected Object[] initialValue() {
        return new Object[] {null, Integer.valueOf(0), null};
    }
}
