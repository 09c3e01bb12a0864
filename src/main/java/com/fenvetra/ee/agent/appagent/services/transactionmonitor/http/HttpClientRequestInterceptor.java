package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.HeaderBuilder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHeaderBuilder;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;

public class HttpClientRequestInterceptor extends HttpInterceptorBase {

    private static final Logger logger = Logger.getLogger(HttpClientRequestInterceptor.class.getName());
    private static final int INTERCEPTOR_ID = FastInterceptorClassRegistry.nextInterceptorId();
    private static final String[] ADDRESS_METHODS = { "getURI", "uri", "getURL", "getUrl" };
    private static final String[] HEADER_METHODS = { "setHeader", "addHeader", "header" };

    public int getInterceptorId() {
        return INTERCEPTOR_ID;
    }

    public String getName() {
        return "HttpClientRequestInterceptor";
    }

    public String getDescription() {
        return "Tracks the requests that an HTTP client sends and adds the correlation header to them";
    }

    @Override
    protected HttpExitCall createExitCall(Object invokedObject, String className, String methodName, Object[] params) {
        Object request = getRequest(invokedObject, params);
        for (String name : ADDRESS_METHODS) {
            Object address = invoke(request, name, new Class[0], new Object[0]);
            if (address instanceof URI) {
                return HttpExitCallFactory.fromUri((URI) address);
            }
            if (address instanceof URL) {
                return HttpExitCallFactory.fromUrl((URL) address);
            }
            if (address instanceof String) {
                try {
                    return HttpExitCallFactory.fromUri(new URI((String) address));
                } catch (Exception e) {
                    logger.debug("Not a URI: " + address, e);
                }
            }
        }
        return null;
    }

    @Override
    protected void addCorrelationHeader(Object invokedObject, String className, String methodName, Object[] params,
                                        Throwable thrown, Object returnValue, TransactionContext2 context,
                                        int stackFrameIndex) {
        Object request = getRequest(invokedObject, params);
        if (request == null) {
            return;
        }
        String header = context != null ? CorrelationHeaderBuilder.build(context, null)
                : CorrelationHeaderBuilder.buildDefault();
        Class[] types = { String.class, String.class };
        Object[] args = { HeaderBuilder.CORRELATION_HEADER, header };
        for (String name : HEADER_METHODS) {
            if (hasMethod(request, name, types)) {
                invoke(request, name, types, args);
                return;
            }
        }
        logger.debug("No header setter on " + request.getClass().getName());
    }

    private static Object getRequest(Object invokedObject, Object[] params) {
        return params != null && params.length > 0 && params[0] != null ? params[0] : invokedObject;
    }

    private static boolean hasMethod(Object target, String name, Class[] types) {
        try {
            target.getClass().getMethod(name, types);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    static Object invoke(Object target, String name, Class[] types, Object[] args) {
        if (target == null) {
            return null;
        }
        try {
            Method method = target.getClass().getMethod(name, types);
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (Exception e) {
            return null;
        }
    }
}
