package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * Loads the custom asynchronous exit definitions of the match configuration service again, off the
 * thread that changed its properties.
 */
public class ConfigRefreshTask implements Runnable {
    private final TransactionMatchConfigService service;

    public ConfigRefreshTask(TransactionMatchConfigService service) {
        this.service = service;
    }

    public void run() {
        service.loadDefinitions();
    }
}
