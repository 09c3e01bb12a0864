package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

/**
 * Starts a web service transaction when the filter in front of a web service handles a call; the service is named
 * after the invoked class and the operation after the method.
 */
public class WebServiceEntryInterceptor extends AbstractWebServiceEntryPoint {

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
        return "WebServiceEntryInterceptor";
    }

    @Override
    public String getDescription() {
        return "Web service entry point on the service filter";
    }
}
