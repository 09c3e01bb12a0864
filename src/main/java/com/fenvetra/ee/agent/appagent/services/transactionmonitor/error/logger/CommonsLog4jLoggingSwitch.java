package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry.Id;

public class CommonsLog4jLoggingSwitch extends AbstractLoggingSwitch {
    private static volatile boolean disabled;

    @Override
    protected boolean isDisabled() {
        return disabled;
    }

    @Override
    public int getInterceptorId() {
        return Id.CommonsLog4jLoggerMessageInterceptor.ordinal();
    }
}
