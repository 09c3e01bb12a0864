package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry.Id;

public class Log4jLoggingSwitch extends AbstractLoggingSwitch {
    private static volatile boolean disabled;

    public static void setDisabled(boolean value) {
        disabled = value;
    }

    @Override
    protected boolean isDisabled() {
        return disabled;
    }

    @Override
    public int getInterceptorId() {
        return Id.Log4jLoggerMessageInterceptor.ordinal();
    }
}
