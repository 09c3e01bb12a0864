package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionMonitorService;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;

/**
 * Entry point configurator of the JMS entry points, JMS message listeners and RabbitMQ consumers: it hands the
 * agent configuration to the JMS transaction monitor and, once the instrumentation is ready, starts it and the
 * RabbitMQ consumer interceptors with the match point configuration and the service endpoints.
 */
public class JmsEntryPointConfigurator extends AbstractTransactionMonitorService implements JmsAgentConfig, MonitorConfig {

    private final JmsTransactionMonitorService monitor = new JmsTransactionMonitorService(this);

    @Override
    public void configure(ConfigData configData, IConfigManager configManager) {
        super.configure(configData, configManager);
        this.monitor.initialize(configData, configManager);
        RabbitMqInterceptorRegistrar.initialize(this, this.serviceContext);
    }

    @Override
    protected String getServiceName() {
        return "JmsTransactionMonitor";
    }

    @Override
    public void initialize(InstrumentationContext instrumentationContext, SnapshotContext snapshotContext) {
        RabbitMqInterceptorRegistrar.setMatchPointConfig(getTransactionConfig());
        RabbitMqInterceptorRegistrar.setServiceEndpoint(getServiceEndpoints());
        this.monitor.start(instrumentationContext, snapshotContext);
        RabbitMqInterceptorRegistrar.registerInterceptors(instrumentationContext);
    }

    @Override
    public void updateMatchPointConfig(TransactionMatchPointConfig config) {
        super.updateMatchPointConfig(config);
        RabbitMqInterceptorRegistrar.setMatchPointConfig(config);
    }

    @Override
    public MonitorConfig getMonitorConfig() {
        return this;
    }
}
