package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;

/**
 * The custom exit point rules that the transaction configuration updater applies when the
 * controller sends custom exit point definitions.
 */
public class InstrumentationRuleHandler extends CustomExitPointManager {
    public InstrumentationRuleHandler(InstrumentationContext instrumentationContext, ServiceContext serviceContext) {
        super(instrumentationContext, serviceContext);
    }
}
