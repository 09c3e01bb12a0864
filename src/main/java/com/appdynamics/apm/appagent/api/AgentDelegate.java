package com.appdynamics.apm.appagent.api;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;

public class AgentDelegate {

    public static ITransactionDemarcator getTransactionDemarcator() {
        return TransactionMonitorService.getDemarcator();
    }
}
