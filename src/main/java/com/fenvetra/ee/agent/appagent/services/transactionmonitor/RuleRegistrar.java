package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InterceptionRuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Set;

/**
 * The interception rules of a monitor, replaced as a whole: initialized from the rules applied so
 * far, reset, filled and applied to the instrumentation.
 */
public class RuleRegistrar extends InterceptionRuleSet {

    public RuleRegistrar(Logger logger, InstrumentationContext context) {
        super(logger, context);
    }

    public void initialize() {
        begin();
    }

    public void register(Logger log) {
        try {
            apply();
        } catch (BciEngineException e) {
            e.log(log, getClass().getSimpleName() + " could not apply its interception rules");
        }
    }
}
