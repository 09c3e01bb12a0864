package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * Gives each thread its own byte buffer for encoding correlation headers, empty at first.
 */
public class ByteArrayHolderFactory extends ThreadLocal<ByteArrayHolder> {
    static final int INITIAL_CAPACITY = 256;

    @Override
    protected ByteArrayHolder initialValue() {
        return new ByteArrayHolder(INITIAL_CAPACITY);
    }
}
