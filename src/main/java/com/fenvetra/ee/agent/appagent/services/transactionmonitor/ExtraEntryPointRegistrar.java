package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * The interception rules of the servlet monitor's further entry points, applied once the other
 * servlet rules are in place.
 */
public class ExtraEntryPointRegistrar extends RuleRegistrar {
    private final Logger log;

    public ExtraEntryPointRegistrar(Logger logger, InstrumentationContext context) {
        super(logger, context);
        this.log = logger;
    }

    public void register() {
        register(log);
    }
}
