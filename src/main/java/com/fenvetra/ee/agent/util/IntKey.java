package com.fenvetra.ee.agent.util;

public final class IntKey {
    private final int value;

    public IntKey(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public boolean equals(Object o) {
        return o instanceof IntKey && ((IntKey) o).value == value;
    }

    public int hashCode() {
        return value;
    }

    public String toString() {
        return String.valueOf(value);
    }
}
