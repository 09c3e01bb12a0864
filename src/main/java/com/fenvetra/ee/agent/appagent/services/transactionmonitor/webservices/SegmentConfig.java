package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.util.string.StringUtil;

import java.util.Map;

/**
 * Reads a CXF call from its message and names the service after the first segments of the request path; the
 * number of segments is a setting.
 */
public class SegmentConfig implements InterceptorFactory {

    public static final String REQUEST_URI_KEY = "org.apache.cxf.request.uri";

    public static int flowState;
    public static int flowCounter;

    private static volatile int segmentCount = 3;

    public static void setSegmentCount(int count) {
        segmentCount = count;
    }

    public IncomingWebServiceCall create(Object invokedObject, String className, String methodName, Object[] args) {
        Object message = args != null && args.length > 0 ? args[0] : null;
        Object uri = message instanceof Map ? ((Map) message).get(REQUEST_URI_KEY) : null;
        String requestUri = uri != null ? uri.toString() : null;
        String serviceName = requestUri != null && requestUri.length() > 0 ? StringUtil.firstSegments(requestUri, segmentCount)
                : JBossWsInterceptorFactory.simpleName(invokedObject, className);
        return new IncomingWebServiceCall(serviceName, methodName, null, requestUri);
    }
}
