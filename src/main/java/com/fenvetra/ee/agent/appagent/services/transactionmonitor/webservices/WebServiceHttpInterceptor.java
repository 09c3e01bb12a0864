package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCall;

/**
 * Exit point of a SOAP call sent over HTTP: the endpoint is read from the invoked request container.
 */
public class WebServiceHttpInterceptor extends WebServiceExitPoint {

    @Override
    protected WebServiceCallInfo createDetails(MethodExecutionEnvironment env) {
        Object invoked = env.getInvokedObject();
        return invoked == null ? null : new ServiceEndpointInfo(invoked);
    }

    @Override
    protected ExitCall createExitCallFor(MethodExecutionEnvironment env, WebServiceCallInfo details) {
        return new SoapRequestInterceptor(env, (ServiceEndpoint) details);
    }

    @Override
    public String getName() {
        return "WebServiceHttpInterceptor";
    }

    @Override
    public String getDescription() {
        return "Exit point of a SOAP call sent over HTTP";
    }
}
