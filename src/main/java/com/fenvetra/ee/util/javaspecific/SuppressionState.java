package com.fenvetra.ee.util.javaspecific;

public class SuppressionState {
    private volatile boolean suppressed;

    public boolean isSuppressed() {
        return suppressed;
    }

    public void setSuppressed(boolean suppressed) {
        this.suppressed = suppressed;
    }
}
