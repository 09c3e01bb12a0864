package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.InterceptorDelegate;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformRule;

/**
 * Binds an EUM method rule to the methods it instruments; the binding carries the index of the rule.
 */
public class EumRuleBinding extends InterceptorBinding {
    private final int ruleIndex;
    private final Class<? extends InterceptorDelegate> delegateClass;

    public EumRuleBinding(TransformRule match, Class<? extends AMethodInterceptor> interceptorClass, int ruleIndex,
                          Class<? extends InterceptorDelegate> delegateClass) {
        super(match, interceptorClass);
        this.ruleIndex = ruleIndex;
        this.delegateClass = delegateClass;
        addExtension(this);
    }

    public EumMethodRule getEumRule() {
        return EumMethodRule.getRule(this.ruleIndex);
    }

    public Class<? extends InterceptorDelegate> getDelegateClass() {
        return this.delegateClass;
    }
}
