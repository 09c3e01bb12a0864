package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigDataListener;
import com.fenvetra.ee.rest.controller.request.ConfigRequest2;

/**
 * Applies the controller's configuration to the exit call registry: a reset
 * drops the backends resolved so far, a reset of the machines' IP and port
 * drops the backends known by name.
 */
public class ExitCallConfigHandler implements ConfigDataListener {
    private final ExitCallRegistry registry;
    private volatile long lastTimestamp = -1L;

    public ExitCallConfigHandler(ExitCallRegistry registry) {
        this.registry = registry;
    }

    public ExitCallRegistry getRegistry() {
        return this.registry;
    }

    public void applyTimestamps(ConfigRequest2 configRequest) {
        configRequest.setLastTimestamp(configRequest.isReset() ? -1L : this.lastTimestamp);
    }

    public void loadConfiguration(ConfigRequest2 configRequest) {
        if (configRequest.isReset()) {
            this.registry.reset();
        } else if (configRequest.isMachinesIPPortReset()) {
            this.registry.clearNamedBackends();
        }
        this.lastTimestamp = configRequest.getExitPointTimestamp();
    }
}
