package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;

/**
 * End-user monitoring part of the transaction monitor: it hands the agent configuration to the EUM rule
 * registrar and lets the registrar install its interceptors once the instrumentation is ready.
 */
public class EumConfigurator {

    private final EumRuleRegistrar registrar = new EumRuleRegistrar();
    private ConfigData configData;

    public void setConfig(ConfigData configData) {
        this.configData = configData;
    }

    public void configure(ConfigData agentConfig, IConfigManager configManager) {
        this.registrar.onConfigData(agentConfig != null ? agentConfig : this.configData, configManager);
    }

    public void instrument(InstrumentationContext instrumentationContext, SnapshotContext snapshotContext) {
        this.registrar.initialize(instrumentationContext, snapshotContext);
    }
}
