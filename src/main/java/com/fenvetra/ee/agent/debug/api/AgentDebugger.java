package com.fenvetra.ee.agent.debug.api;

import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentKernel;

public interface AgentDebugger {
    void init(IAgentKernel kernel);
}
