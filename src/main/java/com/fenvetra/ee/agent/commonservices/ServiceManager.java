package com.fenvetra.ee.agent.commonservices;

/**
 * Gives access to the agent's event services.
 */
public interface ServiceManager {

    AgentServices getAgentServices();
}
