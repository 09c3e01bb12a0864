package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;

/**
 * The configuration of one custom correlation exit interceptor: what it gathers from the call and
 * how it puts the correlation header into the outgoing message.
 */
public class InterceptorConfig {
    private final MethodInvocationDataGathererConfig gathererConfig;
    private final RuntimeFlags injectionConfig;

    public InterceptorConfig(MethodInvocationDataGathererConfig gathererConfig, RuntimeFlags injectionConfig) {
        this.gathererConfig = gathererConfig;
        this.injectionConfig = injectionConfig;
    }

    public MethodInvocationDataGathererConfig getGathererConfig() {
        return gathererConfig;
    }

    public RuntimeFlags getInjectionConfig() {
        return injectionConfig;
    }
}
