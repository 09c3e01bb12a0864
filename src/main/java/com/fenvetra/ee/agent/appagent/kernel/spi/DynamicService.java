package com.fenvetra.ee.agent.appagent.kernel.spi;

public interface DynamicService extends AgentService, MBeanContext {
    void setServiceHook(DynamicServiceHook hook);
}
