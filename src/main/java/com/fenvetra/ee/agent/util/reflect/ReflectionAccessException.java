package com.fenvetra.ee.agent.util.reflect;

public class ReflectionAccessException extends ReflectInvocationException {
    public ReflectionAccessException(String message) {
        super(message);
    }

    public ReflectionAccessException(String message, boolean suppressed) {
        super(message, suppressed);
    }

    public ReflectionAccessException(String message, Throwable cause) {
        super(message, cause);
    }

    public ReflectionAccessException(Throwable cause) {
        super(cause);
    }
}
