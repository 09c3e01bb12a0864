package com.fenvetra.ee.agent.appagent.kernel.spi;

public interface DynamicServiceHook extends AgentService {
    String getName();
}
