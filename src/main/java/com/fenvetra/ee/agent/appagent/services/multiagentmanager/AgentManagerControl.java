package com.fenvetra.ee.agent.appagent.services.multiagentmanager;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentService;

/**
 * The multi-agent manager as the kernel runs it.
 */
public interface AgentManagerControl extends AgentService {
}
