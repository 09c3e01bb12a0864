package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * Publishes information about the transaction monitor, in more or less
 * detail.
 */
public interface MonitorInfoProvider {

    void setDetailMode(boolean detailMode);
}
