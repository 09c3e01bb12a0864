package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

public enum InfoPointPerformanceCounterType {
    CALLS_PER_MIN(true),
    NUMBER_OF_CALLS(true),
    AVERAGE_RESPONSE_TIME(false),
    ERRORS_PER_MIN(true),
    NUMBER_OF_ERRORS(true),
    AVERAGE_CPU_USED(false);

    private final boolean count;

    InfoPointPerformanceCounterType(boolean count) {
        this.count = count;
    }

    public boolean isCount() {
        return this.count;
    }
}
