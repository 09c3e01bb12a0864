package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.DataRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngineContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointRegistry;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;

/**
 * A part of an entry point monitor that is configured, initialized with the
 * instrumentation engine and refreshed when the configuration changes.
 */
public abstract class AbstractMonitorComponent {
    static final String FORCE_INSTRUMENTATION_PROPERTY = "force-entry-point-instrumentation";

    public abstract void configure(DataRegistry data, IConfigManager configManager);

    public abstract void initialize(BciEngineContext context, SnapshotService snapshotService,
                                    TransactionMatchPointConfig config, ServiceEndpointRegistry registry);

    public abstract void refresh();

    protected boolean isInstrumentationForced() {
        TransactionMonitor monitor = TransactionMonitor.getInstance();
        return monitor != null && monitor.isEnabled(FORCE_INSTRUMENTATION_PROPERTY);
    }
}
