package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernelSpi;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;

/**
 * The start-up work of the instrumentation service that waits until the agent is up: the rules registered by
 * then are applied to the classes already loaded.
 */
class DeferredInitializer {

    private final CommandFileProcessor service;
    private final ConfigData config;
    private final AgentKernelSpi kernel;

    DeferredInitializer(CommandFileProcessor service, ConfigData config, AgentKernelSpi kernel) {
        this.service = service;
        this.config = config;
        this.kernel = kernel;
    }

    void execute() {
        if (kernel != null && config != null && service.isInitialized()) {
            service.retransformLoadedClasses();
        }
    }
}
