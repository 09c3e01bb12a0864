package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Thrown when interceptors can't be registered with the engine.
 */
public class InterceptorRegistrationException extends Exception {

    private static final long serialVersionUID = 1L;

    public InterceptorRegistrationException(String message) {
        super(message);
    }

    public InterceptorRegistrationException(String message, Throwable cause) {
        super(message, cause);
    }

    public InterceptorRegistrationException(Throwable cause) {
        super(cause);
    }

    public void log(Logger logger, String prefix) {
        logger.error(prefix + getMessage());
        if (logger.isDebugEnabled()) {
            logger.debug(prefix + getMessage(), this);
        }
    }
}
