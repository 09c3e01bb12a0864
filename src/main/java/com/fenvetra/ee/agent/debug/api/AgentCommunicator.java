package com.fenvetra.ee.agent.debug.api;

import com.appdynamics.apm.appagent.api.debug.IAgentCommunicator;

public class AgentCommunicator implements IAgentCommunicator {
}
