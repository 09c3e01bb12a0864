package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.appdynamics.apm.appagent.api.IEndUserMonitoringDelegate;
import com.appdynamics.apm.appagent.api.IMetricAndEventReporter;

import java.util.Map;
import java.util.Observable;

public interface LifeCycleManager {
    Map<String, AgentService> getServices();

    Map<String, AgentService> getMap();

    Map<String, AgentService> getComponents();

    ChannelManager getChannelManager();

    AgentKernel getServiceManager();

    AgentContext getAgentConfig();

    IMetricAndEventReporter getMetricReporter();

    IEndUserMonitoringDelegate getEumDelegate();

    AgentKernelSpi getServiceContext();

    LifeCycleManager getRuntime();

    LifeCycleManager getEventManager();

    Observable getObservable();

    LifeCycleManager getComponentManager();

    LifeCycleManager getComponent();

    void enable();

    void disable();

    void disableAgent();

    void shutdown();

    void addListener(ServiceLifecycleListener listener);
}
