package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentService;

/**
 * The transaction monitor as an agent service: named, and configured from
 * its own configuration file.
 */
public interface TransactionMonitorServiceSpi extends AgentService {

    String getConfigFilePath();
}
