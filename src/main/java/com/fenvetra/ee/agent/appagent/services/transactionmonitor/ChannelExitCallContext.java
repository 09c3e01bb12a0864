package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;

/**
 * An exit call through a message channel of a Spring Integration application.
 */
public class ChannelExitCallContext extends ExitCallContext {
    public ChannelExitCallContext(ExitCallInterceptor interceptor) {
        super(interceptor);
    }
}
