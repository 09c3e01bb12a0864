package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * Whether servlet monitoring is on, as the servlet transaction monitor last set it.
 */
public final class ServletMonitoringState {
    private static final ServletMonitoringState instance = new ServletMonitoringState();

    private volatile boolean enabled;

    private ServletMonitoringState() {
    }

    public static ServletMonitoringState getInstance() {
        return instance;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
