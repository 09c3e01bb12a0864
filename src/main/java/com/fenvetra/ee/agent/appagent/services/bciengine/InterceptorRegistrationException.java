package com.fenvetra.ee.agent.appagent.services.bciengine;

/**
 * Thrown when interceptors can't be registered with the engine; an instrumentation failure.
 */
public class InterceptorRegistrationException extends InstrumentationException {

    private static final long serialVersionUID = 1L;

    public InterceptorRegistrationException(String message) {
        super(message);
    }

    public InterceptorRegistrationException(String message, Throwable cause) {
        super(message);
        initCause(cause);
    }
}
