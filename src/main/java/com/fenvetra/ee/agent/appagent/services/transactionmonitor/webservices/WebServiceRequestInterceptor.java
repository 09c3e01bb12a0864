package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

/**
 * Starts a web service transaction when the server dispatches a web service request; the service is named after the
 * invoked class and the operation after the method.
 */
public class WebServiceRequestInterceptor extends AbstractWebServiceEntryPoint {

    private static final int interceptorId = FastInterceptorClassRegistry.nextInterceptorId();

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    protected InterceptorFactory createHandler() {
        return JBossWsInterceptorFactory.CLASS_NAMED;
    }

    @Override
    public String getName() {
        return "WebServiceRequestInterceptor";
    }

    @Override
    public String getDescription() {
        return "Web service entry point on the request dispatch";
    }
}
