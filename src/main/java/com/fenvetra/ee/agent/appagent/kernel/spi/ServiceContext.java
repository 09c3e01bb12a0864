package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.util.spi.Scheduler;

import java.util.Map;

public interface ServiceContext {
    IKernel getKernel();

    IConfigurationChannel getIConfigChannel();

    IKernel getAgent();

    AgentKernel getAgentKernel();

    IKernel getConfiguration();

    IKernel getServiceManager();

    AgentContext getAgentContext();

    String getAgentHome();

    String getAgentName();

    String getRuntimeDirectory();

    Map<String, String> getEnvironment();

    IKernel getCleanupSource();

    Map<String, String> getCleanupSettings();

    Scheduler getScheduler();

    Scheduler getServiceEnvironment();

    AgentService getService(Class serviceClass);
}
