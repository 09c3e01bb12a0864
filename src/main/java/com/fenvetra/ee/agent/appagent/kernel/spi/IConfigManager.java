package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.appagent.kernel.spi.data.ServiceConfig;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.AggregatorProvider;

import java.util.Collection;

public interface IConfigManager {
    void initialize(LifeCycleManager controllable);

    IConfigurationChannel getIConfigChannel();

    ServiceBootstrapInfo getServiceBootstapInfo();

    ServiceConfig getServiceConfig(String serviceName);

    void registerConfigDataChangeListener(String key, ConfigDataListener listener);

    void registerConfigPropertyChangeListener(String handlerKey, String propertyName, ServicePropertyListener listener);

    void registerConfigPropertyChangeListener(String handlerKey, String[] propNames, ServicePropertyListener listener);

    void registerConfigPropertyChangeListener(String handlerKey, Collection<String> propNames, ServicePropertyListener listener);

    void registerConfigPropertyChangeListener(Object listener);

    void registerAgentXMLConfigChangeListener(String handlerKey, MBeanListener changeListener);

    void registerConfigFileChange(String key, ConfigChangeListener listener);

    void setPollInterval(int pollIntervalInSecs);

    AggregatorProvider getMetricsConfig();

    String getNodeProperty(String nodePropertyName);

    String getAgentRuntimeDir();

    void shutdown();
}
