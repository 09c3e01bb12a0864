package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.appagent.kernel.spi.IKernel;
import com.fenvetra.ee.agent.commonservices.AgentServices;
import com.fenvetra.ee.agent.commonservices.ConfigChangeListener;

/**
 * Agent helpers that can be switched on and off through the agent configuration.
 */
public class AgentUtilities implements ConfigChangeListener {
    private final AgentServices agentServices;
    private final IKernel kernel;
    private volatile boolean enabled;

    public AgentUtilities(AgentServices agentServices, IKernel kernel, boolean enabled) {
        this.agentServices = agentServices;
        this.kernel = kernel;
        this.enabled = enabled;
    }

    public void onConfigChange(String name, String value) {
        enabled = Boolean.parseBoolean(value == null ? null : value.trim());
    }
}
