package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * Re-reads the transaction definitions of the configurer and applies them again, off the thread
 * that changed the configuration.
 */
public class ConfigReloadTask implements Runnable {
    private final TransactionMonitorConfigurer2 configurer;

    public ConfigReloadTask(TransactionMonitorConfigurer2 configurer) {
        this.configurer = configurer;
    }

    public void run() {
        configurer.applyConfig();
    }
}
