package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.util.javaspecific.JavaSpecificHook;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * The periodic task that runs a transaction registry's discovery cycle.
 */
class DiscoveryTask implements JavaSpecificHook {
    private final TransactionRegistry registry;
    private final Logger logger;

    DiscoveryTask(TransactionRegistry registry, Logger logger) {
        this.registry = registry;
        this.logger = logger;
    }

    public void run() {
        try {
            this.registry.runDiscoveryCycle();
        } catch (Throwable t) {
            this.logger.warn(t.getMessage(), t);
        }
    }
}
