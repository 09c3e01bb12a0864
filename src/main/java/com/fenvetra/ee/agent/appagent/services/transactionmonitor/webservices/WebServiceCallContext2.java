package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;

/**
 * State of one outgoing web service call: the exit call and the details that its exit point read.
 */
public class WebServiceCallContext2 extends ExitCallContext {

    private WebServiceCallInfo callInfo;

    public WebServiceCallContext2(AbstractExitPointInterceptor interceptor) {
        super(interceptor);
    }

    public WebServiceCallInfo getCallInfo() {
        return this.callInfo;
    }

    public void setCallInfo(WebServiceCallInfo callInfo) {
        this.callInfo = callInfo;
    }
}
