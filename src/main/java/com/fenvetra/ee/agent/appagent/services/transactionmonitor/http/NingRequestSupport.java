package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.HeaderBuilder;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.net.URI;

/**
 * Reads the address of a request of the Ning asynchronous HTTP client and adds the correlation header to it.
 */
final class NingRequestSupport {

    static int flowCounter;

    private static final Class[] NO_TYPES = new Class[0];
    private static final Object[] NO_ARGS = new Object[0];

    private NingRequestSupport() {
    }

    static HttpExitCall createExitCall(Logger logger, Object request) {
        Object address = HttpClientRequestInterceptor.invoke(request, "getURI", NO_TYPES, NO_ARGS);
        if (address == null) {
            address = HttpClientRequestInterceptor.invoke(request, "getUrl", NO_TYPES, NO_ARGS);
        }
        try {
            if (address instanceof URI) {
                return HttpExitCallFactory.fromUri((URI) address);
            }
            if (address != null) {
                return HttpExitCallFactory.fromUri(new URI(address.toString()));
            }
        } catch (Exception e) {
            logger.debug("Not a URI: " + address, e);
        }
        logger.debug("No address on request " + request.getClass().getName());
        return null;
    }

    static void addCorrelationHeader(Logger logger, Object request, String header) {
        Object headers = HttpClientRequestInterceptor.invoke(request, "getHeaders", NO_TYPES, NO_ARGS);
        if (headers == null) {
            logger.debug("No headers on request " + request.getClass().getName());
            return;
        }
        Object added = HttpClientRequestInterceptor.invoke(headers, "add", new Class[] { String.class, String[].class },
                new Object[] { HeaderBuilder.CORRELATION_HEADER, new String[] { header } });
        if (added == null) {
            HttpClientRequestInterceptor.invoke(headers, "add", new Class[] { String.class, String.class },
                    new Object[] { HeaderBuilder.CORRELATION_HEADER, header });
        }
    }
}
