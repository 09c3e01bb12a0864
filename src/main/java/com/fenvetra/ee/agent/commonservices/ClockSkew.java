package com.fenvetra.ee.agent.commonservices;

/**
 * Clock skew as measured against the controller; {@code active} once a measurement exceeded the tolerance.
 */
public class ClockSkew {

    public final boolean active;
    public final boolean ahead;
    public final long offsetMs;

    public ClockSkew(boolean active, boolean ahead, long offsetMs) {
        this.active = active;
        this.ahead = ahead;
        this.offsetMs = offsetMs;
    }
}
