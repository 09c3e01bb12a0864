package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * Gives each thread of the CQL remoting correlation interceptor the byte buffer of its reflective string reads, grown as needed.
 */
public class ByteBufferThreadLocal extends ThreadLocal<byte[]> {
    @Override
    protected byte[] initialValue() {
        return new byte[256];
    }
}
