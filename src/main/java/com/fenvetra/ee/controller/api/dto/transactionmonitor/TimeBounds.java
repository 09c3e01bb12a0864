package com.fenvetra.ee.controller.api.dto.transactionmonitor;

public final class TimeBounds {
    private TimeBounds() {
    }

    public static int maxValue() {
        return Integer.MIN_VALUE;
    }

    public static int minValue() {
        return Integer.MAX_VALUE;
    }
}
