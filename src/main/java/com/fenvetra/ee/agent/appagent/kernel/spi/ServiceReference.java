package com.fenvetra.ee.agent.appagent.kernel.spi;

public interface ServiceReference extends AgentService {
}
