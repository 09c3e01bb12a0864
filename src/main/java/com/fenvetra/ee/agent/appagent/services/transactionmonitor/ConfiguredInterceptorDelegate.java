package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;

/**
 * The configuration of one custom correlation entry interceptor: what it gathers from the call and
 * where it reads the incoming correlation value.
 */
public class ConfiguredInterceptorDelegate {
    private final MethodInvocationDataGathererConfig dataGathererConfig;
    private final RuntimeFlags correlationConfig;

    public ConfiguredInterceptorDelegate(MethodInvocationDataGathererConfig dataGathererConfig,
            RuntimeFlags correlationConfig) {
        this.dataGathererConfig = dataGathererConfig;
        this.correlationConfig = correlationConfig;
    }

    public MethodInvocationDataGathererConfig getDataGathererConfig() {
        return dataGathererConfig;
    }

    public RuntimeFlags getCorrelationConfig() {
        return correlationConfig;
    }
}
