/*
 * Pairs a method match rule with the interceptor class that handles matching methods, and gives
 * the key a hash code built from the rule, the interceptor class and the context held by the base
 * class.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BaseInterceptorMatchKey;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;

/**
 * Custom match point rule interceptor match key.
 */
public class InterceptorMatchKey extends BaseInterceptorMatchKey
{
    public InterceptorMatchKey( MethodMatchRule matchRule,
        Class<? extends AMethodInterceptor> interceptorType)
    {
        super(matchRule, interceptorType);
    }

    /**
     * Including the context means keys with the same rule and interceptor but different contexts,
     * such as the same rule bound from two sources, feed different inputs to the hash.
     */
    @Override
    public int hashCode()
    {
        // create a hash of this objects salient content
        return com.fenvetra.ee.util.collections.HashCodes.of(new Object[] { context, matchRule,
            interceptorClass});
    }

}
