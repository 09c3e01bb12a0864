package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * A byte buffer reused by one thread and the number of its bytes in use.
 */
public class ByteArrayHolder {
    public final byte[] bytes;
    public int length;

    public ByteArrayHolder(int capacity) {
        this.bytes = new byte[capacity];
    }
}
