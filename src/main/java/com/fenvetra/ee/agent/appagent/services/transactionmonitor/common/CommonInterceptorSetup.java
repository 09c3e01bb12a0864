package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;

/**
 * Registers the interceptor rules that every web entry point monitor shares:
 * the service entry and exit, command file, MBean registration and
 * continuation rules of {@link InterceptorRuleRegistrar}.
 */
public class CommonInterceptorSetup extends InterceptorRuleRegistrar {

    public CommonInterceptorSetup(InstrumentationContext context) {
        super(context);
    }

    public void register() {
        registerRules();
    }
}
