package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Installs the bindings of a rule set through the instrumentation service.
 */
public class InstrumentationSession extends AbstractRuleSync {

    private final BciRuleSet ruleSet;

    public InstrumentationSession(Logger logger, InstrumentationContext engine, BciRuleSet ruleSet) {
        super(logger, engine, true);
        this.ruleSet = ruleSet;
    }

    /**
     * Installs the bindings of the rule set; failures are logged.
     */
    public void apply() {
        begin();
        if (ruleSet != null) {
            for (InterceptorBinding binding : ruleSet.getBindings()) {
                addRule(binding);
            }
        }
        try {
            commit();
        } catch (BciEngineException2 e) {
            e.log(logger, InstrumentationSession.class.getSimpleName() + ' ' + ruleSet + ": ");
        }
    }

    public void start() {
        apply();
    }

    public void initialize() {
        apply();
    }
}
