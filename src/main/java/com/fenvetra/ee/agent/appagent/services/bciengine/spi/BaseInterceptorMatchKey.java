package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;

/**
 * A match point rule with the interceptor class that its methods are to be bound to, and the context that the
 * interceptor gets with the binding.
 */
public class BaseInterceptorMatchKey {

    protected final MethodMatchRule matchRule;
    protected final Class<? extends AMethodInterceptor> interceptorClass;
    protected Object context;

    public BaseInterceptorMatchKey(MethodMatchRule matchRule, Class<? extends AMethodInterceptor> interceptorClass) {
        this.matchRule = matchRule;
        this.interceptorClass = interceptorClass;
    }

    public MethodMatchRule getMatchRule() {
        return matchRule;
    }

    public Class<? extends AMethodInterceptor> getInterceptorClass() {
        return interceptorClass;
    }

    public Object getContext() {
        return context;
    }

    public void setContext(Object context) {
        this.context = context;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BaseInterceptorMatchKey)) {
            return false;
        }
        BaseInterceptorMatchKey other = (BaseInterceptorMatchKey) o;
        return matchRule.equals(other.matchRule) && interceptorClass.equals(other.interceptorClass)
                && (context == null ? other.context == null : context.equals(other.context));
    }

    @Override
    public int hashCode() {
        return 37 * matchRule.hashCode() + interceptorClass.hashCode();
    }

    @Override
    public String toString() {
        return matchRule + " -> " + interceptorClass.getName();
    }
}
