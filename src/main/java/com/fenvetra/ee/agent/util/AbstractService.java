package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.commonservices.AgentServices;
import com.fenvetra.ee.util.spi.Scheduler;

/**
 * Base of agent services that run on the agent's scheduler and can be switched on and off.
 */
public abstract class AbstractService {
    protected final AgentServices agentServices;
    protected final Scheduler scheduler;
    protected final String serviceName;
    protected final String description;
    protected volatile boolean enabled;

    protected AbstractService(AgentServices agentServices, Scheduler scheduler, String serviceName,
                              String description) {
        this.agentServices = agentServices;
        this.scheduler = scheduler;
        this.serviceName = serviceName;
        this.description = description;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
