package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;

/**
 * The Struts action match point rules as the default transaction monitor service registers them;
 * the service hands its transaction match point configuration over under this name.
 */
public class TransactionMonitorConfigurer extends TransactionMatchPointConfigurer {

    public void setTransactionConfig(TransactionMatchPointConfig matchPointConfig) {
        setMatchPointConfig(matchPointConfig);
    }
}
