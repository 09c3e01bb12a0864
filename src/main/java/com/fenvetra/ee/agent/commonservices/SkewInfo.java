package com.fenvetra.ee.agent.commonservices;

/**
 * Clock skew between this machine and the controller: the controller is {@code ahead} by {@code offset} ms, or behind.
 */
public class SkewInfo {

    public final boolean ahead;
    public final long offset;

    public SkewInfo(boolean ahead, long offset) {
        this.ahead = ahead;
        this.offset = offset;
    }
}
