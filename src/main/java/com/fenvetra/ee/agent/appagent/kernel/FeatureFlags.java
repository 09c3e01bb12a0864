package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.IKernel;

public class FeatureFlags {
    public static boolean enabled = false;

    private final AgentKernelContext context;
    private final IKernel configuration;
    private final AgentRuntimeSettings settings;

    public FeatureFlags(AgentKernelContext context, IKernel configuration, AgentRuntimeSettings settings) {
        this.context = context;
        this.configuration = configuration;
        this.settings = settings;
    }
}
