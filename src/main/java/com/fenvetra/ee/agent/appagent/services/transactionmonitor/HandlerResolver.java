package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.InterceptionContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorHandler;

/**
 * Finds the interceptor handler that an instrumentation context holds for its call.
 */
public class HandlerResolver {

    public InterceptorHandler resolve(InterceptionContext interceptionContext) {
        Object handler = interceptionContext != null ? interceptionContext.get(InterceptorHandler.class) : null;
        return handler instanceof InterceptorHandler ? (InterceptorHandler) handler : null;
    }
}
