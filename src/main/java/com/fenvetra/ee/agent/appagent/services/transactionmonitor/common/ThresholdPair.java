package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

public class ThresholdPair {
    private final int primary;
    private final int secondary;

    public ThresholdPair(int primary, int secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    public int getPrimary() {
        return this.primary;
    }

    public int getSecondary() {
        return this.secondary;
    }

    @Override
    public String toString() {
        return "[" + this.primary + ", " + this.secondary + "]";
    }
}
