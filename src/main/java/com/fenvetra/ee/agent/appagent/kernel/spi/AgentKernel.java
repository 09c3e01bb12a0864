package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.commonservices.AgentServices;

public interface AgentKernel {
    AgentServices getAgentServices();

    AgentServices getAgentContext();
}
