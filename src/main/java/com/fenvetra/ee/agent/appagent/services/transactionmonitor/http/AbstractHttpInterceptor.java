package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.HeaderBuilder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHeaderBuilder2;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Base of the HTTP client decorators that read the exit call from the request that the intercepted method sends
 * and set the correlation header on it.
 */
public abstract class AbstractHttpInterceptor extends HttpInterceptorBase {

    private static final Class[] HEADER_TYPES = { String.class, String.class };

    private final InterceptorLogger interceptorLogger;
    private final CorrelationHeaderBuilder2 headerBuilder;

    protected AbstractHttpInterceptor(InterceptorLogger interceptorLogger, CorrelationHeaderBuilder2 headerBuilder) {
        this.interceptorLogger = interceptorLogger;
        this.headerBuilder = headerBuilder;
    }

    protected abstract Logger getLogger();

    protected abstract Object getFirstArgument(Object[] args);

    protected abstract HttpExitCall buildRequestInfo(Object wrapper, String entity, String sourceClass,
                                                     Object[] methodArgs);

    @Override
    protected HttpExitCall createExitCall(Object invokedObject, String className, String methodName, Object[] params) {
        if (params == null || params.length == 0) {
            return null;
        }
        return buildRequestInfo(invokedObject, methodName, className, params);
    }

    @Override
    protected void addCorrelationHeader(Object invokedObject, String className, String methodName, Object[] params,
                                        Throwable thrown, Object returnValue, TransactionContext2 context,
                                        int stackFrameIndex) {
        Object request = params == null || params.length == 0 ? null : getFirstArgument(params);
        if (request == null || context == null) {
            return;
        }
        String header = this.headerBuilder.buildHeader(context);
        Object[] args = { HeaderBuilder.CORRELATION_HEADER, header };
        if (HttpClientRequestInterceptor.invoke(request, "setHeader", HEADER_TYPES, args) == null
                && !hasHeader(request)) {
            this.interceptorLogger.headerFailed(request, null);
            return;
        }
        this.interceptorLogger.headerAdded(request, header);
    }

    private static boolean hasHeader(Object request) {
        Object found = HttpClientRequestInterceptor.invoke(request, "containsHeader", new Class[] { String.class },
                new Object[] { HeaderBuilder.CORRELATION_HEADER });
        return Boolean.TRUE.equals(found);
    }
}
