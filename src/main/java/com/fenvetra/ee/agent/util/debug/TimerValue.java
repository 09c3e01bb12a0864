package com.fenvetra.ee.agent.util.debug;

public class TimerValue {
    public long value;
}
