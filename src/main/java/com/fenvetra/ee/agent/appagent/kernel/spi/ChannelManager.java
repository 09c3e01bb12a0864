package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.commonservices.AgentServices;

public interface ChannelManager extends EventPublisher {
    AgentServices getAgentServices();

    AgentServices getSink();

    AgentServices getEventPublisher();
}
