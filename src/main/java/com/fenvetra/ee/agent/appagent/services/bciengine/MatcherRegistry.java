package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformRule;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Turns method match rules into interceptor bindings and installs them through the instrumentation service.
 */
public class MatcherRegistry extends AbstractRuleSync {

    public MatcherRegistry(Logger logger, InstrumentationContext engine) {
        super(logger, engine, true);
    }

    @SuppressWarnings("unchecked")
    public void add(ClassMatchRule2 rule) throws MatcherCreationException {
        Class<? extends AMethodInterceptor> interceptorClass = rule.getInterceptorClass();
        if (interceptorClass == null) {
            throw new MatcherCreationException(MatcherRegistry.class.getSimpleName() + ": no interceptor for " + rule);
        }
        TransformRule matcher;
        try {
            matcher = InterceptorFactory.createMatcher(rule.getMatchType(), rule.getClassName(), rule.getMethodName(),
                    rule.getParameterTypes(), false, null, logger);
        } catch (IllegalArgumentException e) {
            throw new MatcherCreationException(MatcherRegistry.class.getSimpleName() + ": " + rule, e);
        }
        InterceptorBinding binding = new InterceptorBinding(matcher, interceptorClass, rule.getHandler(), false);
        if (rule instanceof InterceptionRule) {
            binding.addExtension(((InterceptionRule) rule).getAttachment());
        }
        addRule(binding);
    }

    public void clear() {
        getPendingRules().clear();
    }

    public void apply() throws MatcherCreationException {
        try {
            commit();
        } catch (BciEngineException2 e) {
            throw new MatcherCreationException(e.getMessage(), e);
        }
    }
}
