package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformRule;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * A set of interceptor bindings that a service replaces as a whole: reset, add the rules, apply.
 */
public class InterceptionRuleSet extends AbstractRuleSync {

    public InterceptionRuleSet(Logger logger, InstrumentationContext engine) {
        super(logger, engine, true);
    }

    public void reset() {
        getPendingRules().clear();
    }

    @SuppressWarnings("unchecked")
    public void addPojoRule(PojoMatchRule rule) {
        TransformRule matcher = InterceptorFactory.createMatcher(rule.getMatchType(), rule.getClassName(),
                rule.getMethodName(), rule.getParameterTypes(), false, null, logger);
        addRule(new InterceptorBinding(matcher, rule.getInterceptorClass()));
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
