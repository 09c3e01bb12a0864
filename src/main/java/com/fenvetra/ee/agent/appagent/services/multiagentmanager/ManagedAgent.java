package com.fenvetra.ee.agent.appagent.services.multiagentmanager;

/**
 * Marks the parts of the multi-agent manager that run agents: the manager and each agent's loader.
 */
public interface ManagedAgent {
}
