package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Thrown when the engine can't register, apply or remove instrumentation rules.
 */
public class BciEngineException2 extends InterceptorRegistrationException {

    private static final long serialVersionUID = 1L;

    public BciEngineException2(String message) {
        super(message);
    }

    public BciEngineException2(String message, Throwable cause) {
        super(message, cause);
    }

    public void logTo(Logger logger, String prefix) {
        log(logger, prefix);
    }

    public void logError(Logger logger, String prefix) {
        logger.error(prefix + getMessage(), this);
    }
}
