package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Thrown when the matcher of a rule can't be created or applied.
 */
public class MatcherCreationException extends Exception {

    private static final long serialVersionUID = 1L;

    public MatcherCreationException(String message) {
        super(message);
    }

    public MatcherCreationException(String message, Throwable cause) {
        super(message, cause);
    }

    public void log(Logger logger, String prefix) {
        logger.error(prefix + getMessage());
        if (logger.isDebugEnabled()) {
            logger.debug(prefix + getMessage(), this);
        }
    }
}
