package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointRegistry;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;

/**
 * Base of the monitors of one kind of entry point: it keeps the agent
 * configuration, the instrumentation it was started with and the current
 * match point configuration, and tells whether monitoring is forced on
 * (development mode) regardless of that configuration.
 */
public abstract class AbstractTransactionMonitor {
    protected volatile ConfigData configData;
    protected volatile IConfigManager configManager;
    protected volatile InstrumentationContext instrumentationContext;
    protected volatile SnapshotContext snapshotContext;
    protected volatile ServiceEndpointRegistry serviceEndpointRegistry;
    protected volatile TransactionMatchPointConfig currentMatchPointConfig;

    public void initialize(ConfigData configData, IConfigManager configManager) {
        this.configData = configData;
        this.configManager = configManager;
    }

    public void configureMatchPoint(InstrumentationContext instrumentationContext, SnapshotContext snapshotContext,
                                    TransactionMatchPointConfig matchPointConfig,
                                    ServiceEndpointRegistry serviceEndpointRegistry) {
        this.instrumentationContext = instrumentationContext;
        this.snapshotContext = snapshotContext;
        this.serviceEndpointRegistry = serviceEndpointRegistry;
        onMatchPointConfigChanged(matchPointConfig);
    }

    public void onMatchPointConfigChanged(TransactionMatchPointConfig matchPointConfig) {
        this.currentMatchPointConfig = matchPointConfig;
    }

    protected boolean isMonitoringForced() {
        TransactionMonitor monitor = TransactionMonitorService.getTransactionMonitor();
        return monitor != null && monitor.isDevModeEnabled();
    }

    protected boolean isMonitoringEnabled() {
        return isMonitoringForced();
    }

    protected boolean isMatchingEnabled() {
        return isMonitoringForced();
    }

    protected boolean isInstrumentationRequired() {
        return isMonitoringForced();
    }
}
