package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Thrown when match point rules can't be bound to the instrumentation.
 */
public class BindingException extends Exception {

    private static final long serialVersionUID = 1L;

    public BindingException(String message) {
        super(message);
    }

    public BindingException(String message, Throwable cause) {
        super(message, cause);
    }

    public void log(Logger logger, String prefix) {
        logger.error(prefix + getMessage());
        if (logger.isDebugEnabled()) {
            logger.debug(prefix + getMessage(), this);
        }
    }
}
