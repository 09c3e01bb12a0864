package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

public enum BTPerformanceCounterType {
    AVERAGE_RESPONSE_TIME(false),
    CALL_COUNT(true),
    CALLS_PER_MIN(true),
    ERRORS_PER_MIN(true),
    AVERAGE_CPU_USED(false),
    AVERAGE_BLOCK_TIME(false),
    AVERAGE_WAIT_TIME(false),
    AVERAGE_ASYNC_PROCESSING_TIME(false),
    AVERAGE_END_TO_END_LATENCY_TIME(false),
    NUM_END_TO_END_COUNT(true),
    SLOW_END_TO_END_LATENCY_COUNT(true),
    VERY_SLOW_END_TO_END_LATENCY_COUNT(true),
    STALL_END_TO_END_LATENCY_COUNT(true),
    CUSTOM_AVERAGE(false),
    CUSTOM_SUM(true),
    DISK_BYTES_READ(true),
    DISK_BYTES_WRITTEN(true),
    NETWORK_BYTES_READ(true),
    NETWORK_BYTES_WRITTEN(true),
    HOTSPOT_CALLCOUNT(true),
    HOTSPOT_SNAP_COUNT(true),
    HOTSPOT_SNAP_SENT_COUNT(true),
    HOTSPOT_SNAP_DROP_COUNT(true);

    private final boolean count;

    BTPerformanceCounterType(boolean count) {
        this.count = count;
    }

    public boolean isCount() {
        return this.count;
    }
}
