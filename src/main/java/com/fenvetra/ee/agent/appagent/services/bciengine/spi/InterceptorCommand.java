package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;

/**
 * Binding of an interceptor to the methods of a match rule, with the configuration the interceptor works with.
 */
public class InterceptorCommand extends InterceptorBinding {

    public InterceptorCommand(TransformRule rule, Class<? extends AMethodInterceptor> interceptorClass) {
        super(rule, interceptorClass);
    }

    public void setConfig(Object config) {
        addExtension(config);
    }
}
