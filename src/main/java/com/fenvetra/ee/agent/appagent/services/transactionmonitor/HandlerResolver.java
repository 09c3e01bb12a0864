package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.InterceptionContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorHandler;

/**
 * Finds the interceptor handler that an instrumentation context holds for its call, or among the
 * bindings of an instrumented method the handler of a given type.
 */
public class HandlerResolver {

    public InterceptorHandler resolve(InterceptionContext interceptionContext) {
        Object handler = interceptionContext != null ? interceptionContext.get(InterceptorHandler.class) : null;
        return handler instanceof InterceptorHandler ? (InterceptorHandler) handler : null;
    }

    public <T extends InterceptorHandler> T find(InterceptorBinding[] bindings, Class<T> type) {
        if (bindings == null) {
            return null;
        }
        for (InterceptorBinding binding : bindings) {
            InterceptorHandler handler = binding.getHandler();
            if (type.isInstance(handler)) {
                return type.cast(handler);
            }
        }
        return null;
    }
}
