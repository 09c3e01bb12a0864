package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

/**
 * Starts a web service transaction when the servlet that serves a web service handles a call; the service is named
 * after the servlet class and the operation after the method.
 */
public class ServletEntryInterceptor extends AbstractWebServiceEntryPoint {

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
        return "ServletEntryInterceptor";
    }

    @Override
    public String getDescription() {
        return "Web service entry point on the servlet that serves the service";
    }
}
