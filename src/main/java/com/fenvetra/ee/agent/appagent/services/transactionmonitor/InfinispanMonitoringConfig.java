package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * Whether the cache monitoring interceptors are on: the switch that the cache exit call
 * configuration listener follows.
 */
public final class InfinispanMonitoringConfig {
    private InfinispanMonitoringConfig() {
    }

    public static boolean isEnabled() {
        return TransactionMonitorConfigListener2.isEnabled();
    }
}
