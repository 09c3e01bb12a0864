package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;

/**
 * A custom exit call definition as its interceptor applies it: what value to gather from the call
 * and when, whether the call correlates with a backend, and how its exit call is named (a constant,
 * a value gathered from the found value or from the call), with an optional prefix.
 */
public class ExitCallInfo {
    private final MethodInvocationDataGathererConfig gathererConfig;
    private final InterceptorConfig correlationInfo;
    private final boolean correlationPoint;
    private final boolean backend;
    private final String nameSource;
    private final String constantName;
    private final MethodInvocationDataGathererConfig nameGathererConfig;
    private final String namePrefix;

    public ExitCallInfo(MethodInvocationDataGathererConfig gathererConfig, InterceptorConfig correlationInfo,
            boolean correlationPoint, boolean backend, String nameSource, String constantName,
            MethodInvocationDataGathererConfig nameGathererConfig, String namePrefix) {
        this.gathererConfig = gathererConfig;
        this.correlationInfo = correlationInfo;
        this.correlationPoint = correlationPoint;
        this.backend = backend;
        this.nameSource = nameSource;
        this.constantName = constantName;
        this.nameGathererConfig = nameGathererConfig;
        this.namePrefix = namePrefix;
    }

    public MethodInvocationDataGathererConfig getGathererConfig() {
        return gathererConfig;
    }

    public InterceptorConfig getCorrelationInfo() {
        return correlationInfo;
    }

    public boolean isCorrelationPoint() {
        return correlationPoint;
    }

    public boolean isBackend() {
        return backend;
    }

    public String getNameSource() {
        return nameSource != null ? nameSource : "";
    }

    public String getConstantName() {
        return constantName;
    }

    public MethodInvocationDataGathererConfig getNameGathererConfig() {
        return nameGathererConfig;
    }

    public String getNamePrefix() {
        return namePrefix;
    }
}
