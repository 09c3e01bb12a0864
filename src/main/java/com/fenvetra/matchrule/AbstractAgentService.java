package com.fenvetra.matchrule;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentService;

public abstract class AbstractAgentService implements AgentService {
}
