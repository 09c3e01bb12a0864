package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigDataListener;
import com.fenvetra.ee.rest.controller.request.ConfigRequest2;

/**
 * Applies the controller's configuration to the exit call registry: before a
 * request each resolution step sets its defaults; on the response a reset
 * drops the backends resolved so far, a reset of the machines' IP and port
 * drops the backends known by name, and each applicable step's resolutions
 * (backends of unresolved calls, machine IP/port resolutions) are restored
 * into the registry.
 */
public class ExitCallConfigHandler implements ConfigDataListener {
    private final ExitCallRegistry registry;
    private final ResolutionInterceptorBase[] steps;

    public ExitCallConfigHandler(ExitCallRegistry registry) {
        this.registry = registry;
        this.steps = new ResolutionInterceptorBase[] {
                new ResolvedExitCallInterceptor(registry), new MachineIpPortResolutionInterceptor(registry)};
    }

    public ExitCallRegistry getRegistry() {
        return this.registry;
    }

    public void applyTimestamps(ConfigRequest2 configRequest) {
        for (ResolutionInterceptorBase step : this.steps) {
            step.applyDefaults(configRequest);
        }
    }

    public void loadConfiguration(ConfigRequest2 configRequest) {
        if (configRequest.isReset()) {
            this.registry.reset();
        } else if (configRequest.isMachinesIPPortReset()) {
            this.registry.clearNamedBackends();
        }
        for (ResolutionInterceptorBase step : this.steps) {
            if (step.isApplicable(configRequest)) {
                this.registry.restoreState(step.resolve(configRequest));
            }
            step.processResponse(configRequest);
        }
    }
}
