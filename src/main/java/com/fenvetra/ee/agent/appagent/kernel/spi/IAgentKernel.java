package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.appdynamics.apm.appagent.api.debug.IAgentCommunicator;

public interface IAgentKernel extends IKernel {
    void start() throws AgentKernelException;

    String getAgentRuntimeDir();

    String getNodeDirName();

    String getAgentName();

    void setInlineAgentCommunicator(IAgentCommunicator communicator);

    IAgentCommunicator getInlineAgentCommunicator();
}
