package com.fenvetra.ee.agent.appagent.services.multiagentmanager;

/**
 * Entry point of an agent started by the multi-agent manager, loaded by name from the agent's class path.
 */
public interface AgentBootstrap {

    void start(String nodeName, AgentId settings, String installDir);

    void stop();
}
