package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

/**
 * Starts a CXF web service transaction named after the first segments of the request path, as {@link SegmentConfig}
 * reads it from the message.
 */
public class CxfNamingInterceptor extends AbstractWebServiceEntryPoint {

    private static final int interceptorId = FastInterceptorClassRegistry.nextInterceptorId();
    private static final InterceptorFactory handler = new SegmentConfig();

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    protected InterceptorFactory createHandler() {
        return handler;
    }

    @Override
    public String getName() {
        return "CxfNamingInterceptor";
    }

    @Override
    public String getDescription() {
        return "CXF web service entry point named after its request path";
    }
}
