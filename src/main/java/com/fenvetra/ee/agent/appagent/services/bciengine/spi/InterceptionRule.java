package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;

/**
 * A binding of an interceptor to the methods of a rule, added to the rule registry at run time.
 */
public class InterceptionRule extends InterceptorBinding {

    public InterceptionRule(TransformRule match, Class<? extends AMethodInterceptor> interceptorClass) {
        super(match, interceptorClass);
    }

    /**
     * Sets the key of the class-name change listener that is told of the classes this rule matches.
     */
    public void setChangeKey(String changeKey) {
        setListenerKey(changeKey);
    }

    public void markExclusive() {
        markFlagged();
    }
}
