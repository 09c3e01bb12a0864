package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Set;

/**
 * Collects the interceptor bindings of a service and installs them through the instrumentation service.
 */
public class RuleRegistrar extends AbstractRuleSync {

    public RuleRegistrar(Logger logger, InstrumentationContext engine) {
        super(logger, engine, true);
    }

    /**
     * Starts collecting the rules from those installed so far.
     */
    public void initialize() {
        begin();
    }

    public void reset() {
        getPendingRules().clear();
    }

    @Override
    public void addRule(InterceptorBinding rule) {
        super.addRule(rule);
    }

    public Set<InterceptorBinding> getRules() {
        return getPendingRules();
    }

    public void apply() throws BciEngineException {
        try {
            commit();
        } catch (BciEngineException2 e) {
            BciEngineException failure = new BciEngineException();
            failure.initCause(e);
            throw failure;
        }
    }
}
