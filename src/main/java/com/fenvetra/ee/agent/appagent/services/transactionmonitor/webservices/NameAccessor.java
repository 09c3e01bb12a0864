package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/**
 * Reads the parts of a service request. A source that cannot supply a part throws
 * {@link UnsupportedOperationException}.
 */
public interface NameAccessor {

    default String getPath() {
        throw new UnsupportedOperationException("path");
    }

    default String getQuery() {
        throw new UnsupportedOperationException("query");
    }

    default String getHost() {
        throw new UnsupportedOperationException("host");
    }

    default String getMethodName() {
        throw new UnsupportedOperationException("method");
    }

    default String getMethod() {
        return getMethodName();
    }

    default String getUser() {
        throw new UnsupportedOperationException("user");
    }

    default String getHeaders() {
        throw new UnsupportedOperationException("headers");
    }

    default String getCookies() {
        throw new UnsupportedOperationException("cookies");
    }

    default String getBody() {
        throw new UnsupportedOperationException("body");
    }

    default String getValue() {
        return getBody();
    }
}
