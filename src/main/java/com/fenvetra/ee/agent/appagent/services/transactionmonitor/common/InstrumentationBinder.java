package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernelSpi;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;

/**
 * Binds the custom activity rules to the instrumentation engine once all
 * services have started: the transaction monitor service configures it with
 * the agent configuration, then has it load and register the rules.
 */
public class InstrumentationBinder extends ActivityConfigLoader {

    public InstrumentationBinder(InstrumentationContext engine, AgentKernelSpi kernelService) {
        super(engine, kernelService);
    }

    public void configure(ConfigData agentConfig, IConfigManager configManager) {
        onConfigLoaded(agentConfig, configManager);
    }

    public void instrument(InstrumentationContext engine, boolean experimentalMode) {
        initialize();
    }
}
