package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.InterceptorDelegate;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformRule;

public class EumRuleDefinition extends EumRuleBinding {

    public EumRuleDefinition(TransformRule match, Class<? extends AMethodInterceptor> interceptorClass, int ruleIndex,
                             Class<? extends InterceptorDelegate> delegateClass) {
        super(match, interceptorClass, ruleIndex, delegateClass);
    }
}
