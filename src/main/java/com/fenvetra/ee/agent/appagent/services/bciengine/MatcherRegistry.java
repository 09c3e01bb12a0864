package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformRule;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns method match rules into interceptor bindings and installs them through the instrumentation service.
 */
public class MatcherRegistry extends AbstractRuleSync {

    private final List<String> rejected = new ArrayList<String>();

    public MatcherRegistry(Logger logger, InstrumentationContext engine) {
        super(logger, engine, true);
    }

    /**
     * Adds the binding of the rule; a rule that can't be bound is reported when the rules are applied.
     */
    @SuppressWarnings("unchecked")
    public void add(ClassMatchRule2 rule) {
        Class<? extends AMethodInterceptor> interceptorClass = rule.getInterceptorClass();
        if (interceptorClass == null) {
            rejected.add(MatcherRegistry.class.getSimpleName() + ": no interceptor for " + rule);
            return;
        }
        TransformRule matcher;
        try {
            matcher = InterceptorFactory.createMatcher(rule.getMatchType(), rule.getClassName(), rule.getMethodName(),
                    rule.getParameterTypes(), false, null, logger);
        } catch (IllegalArgumentException e) {
            rejected.add(MatcherRegistry.class.getSimpleName() + ": " + rule + ": " + e.getMessage());
            return;
        }
        InterceptorBinding binding = new InterceptorBinding(matcher, interceptorClass, rule.getHandler(), false);
        if (rule instanceof InterceptionRule) {
            binding.addExtension(((InterceptionRule) rule).getAttachment());
        }
        addRule(binding);
    }

    public void clear() {
        getPendingRules().clear();
        rejected.clear();
    }

    /**
     * Installs the added bindings; fails when a rule could not be bound or the engine refused the bindings.
     */
    public void apply() throws MatcherCreationException {
        try {
            commit();
        } catch (BciEngineException2 e) {
            throw new MatcherCreationException(e.getMessage(), e);
        }
        if (!rejected.isEmpty()) {
            String message = rejected.toString();
            rejected.clear();
            throw new MatcherCreationException(message);
        }
    }
}
