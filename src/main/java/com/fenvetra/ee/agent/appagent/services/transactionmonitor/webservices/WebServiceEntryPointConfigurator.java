package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionMonitorService;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;

import java.util.List;

/**
 * Entry point configurator of the web service entry points: it starts the web service instrumentation once the
 * instrumentation is ready and hands it the match point configuration and the service endpoints.
 */
public class WebServiceEntryPointConfigurator extends AbstractTransactionMonitorService {

    private final WebServicesTransactionMonitor monitor = new WebServicesTransactionMonitor();

    @Override
    public void configure(ConfigData configData, IConfigManager configManager) {
        this.monitor.configure(configData, configManager);
    }

    @Override
    protected String getServiceName() {
        return "WebServiceTransactionMonitor";
    }

    @Override
    public void initialize(InstrumentationContext instrumentationContext, SnapshotContext snapshotContext) {
        this.monitor.start(instrumentationContext, snapshotContext, getTransactionConfig(), getServiceEndpoints());
        this.monitor.run();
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
            this.monitor.setServiceEndpoints(getServiceEndpoints());
        }
    }
}
