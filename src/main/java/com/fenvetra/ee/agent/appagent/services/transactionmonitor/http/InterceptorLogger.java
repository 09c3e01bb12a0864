package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Logs what an HTTP exit interceptor does to the requests that it decorates, under the interceptor's own logger.
 */
public class InterceptorLogger {

    private final Logger logger;

    public InterceptorLogger(Logger logger) {
        this.logger = logger;
    }

    public void headerAdded(Object request, String header) {
        if (this.logger.isDebugEnabled()) {
            this.logger.debug("Added correlation header [" + header + "] to " + request);
        }
    }

    public void headerFailed(Object request, Throwable error) {
        this.logger.warn("Could not add the correlation header to " + request, error);
    }
}
