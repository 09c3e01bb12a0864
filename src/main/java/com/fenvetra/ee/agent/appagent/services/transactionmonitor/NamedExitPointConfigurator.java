package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * Exit point configuration registered under a class name rather than an exit
 * point type; it works on the transaction monitor's exit call registry.
 */
public class NamedExitPointConfigurator extends ExitPointConfigurator {

    public NamedExitPointConfigurator() {
        super(TransactionMonitorService.getTransactionMonitor().getExitCallRegistry(),
                CustomExitPointFilter.getInstance());
    }
}
