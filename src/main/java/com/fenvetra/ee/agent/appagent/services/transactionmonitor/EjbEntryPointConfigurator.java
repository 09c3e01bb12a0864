package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionMonitorService;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;

import java.util.List;

/**
 * Entry point configurator of the EJB entry points: it hands the agent configuration to the EJB transaction
 * monitor and, once the instrumentation is ready, starts it with the match point configuration and the service
 * endpoints and installs its hooks.
 */
public class EjbEntryPointConfigurator extends AbstractTransactionMonitorService {

    private final TransactionMonitorService4 monitor = new TransactionMonitorService4();

    @Override
    public void configure(ConfigData configData, IConfigManager configManager) {
        super.configure(configData, configManager);
        this.monitor.initialize(configData, configManager);
    }

    @Override
    protected String getServiceName() {
        return "EjbTransactionMonitor";
    }

    @Override
    public void initialize(InstrumentationContext instrumentationContext, SnapshotContext snapshotContext) {
        this.monitor.start(instrumentationContext, snapshotContext, getTransactionConfig(), getServiceEndpoints());
        this.monitor.installHooks();
    }

    @Override
    public void updateMatchPointConfig(TransactionMatchPointConfig config) {
        if (isActive() && config != null) {
            this.monitor.setMatchPointConfig(config);
        }
    }

    @Override
    public void setServiceEndpointDefinitions(List<ServiceEndpointDefinition> definitions) {
        super.setServiceEndpointDefinitions(definitions);
        if (isActive()) {
            this.monitor.setEndpointMonitor(getServiceEndpoints());
        }
    }
}
